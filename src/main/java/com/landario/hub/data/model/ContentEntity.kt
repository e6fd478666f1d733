/*
 * Holds one content record read from JSON; fromJson requires only contentId and gives each other
 * field a fixed default when its key is absent.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class ContentEntity(
    val contentId: String,
    val parentId: String?,
    val type: String,
    val schema: String,
    val language: String,
    val title: String,
    val state: String,
    val unknownCapability: Boolean = false
) {
    companion object {
        /**
         * A parentId that is missing or JSON null becomes Kotlin null rather than optString's
         * empty string.
         */
        fun fromJson(o: JSONObject) = ContentEntity(
            contentId = o.getString("contentId"),
            parentId = if (o.isNull("parentId")) null else o.optString("parentId"),
            type = o.optString("type", "module"),
            schema = o.optString("schema", "mvpacks-v1"),
            language = o.optString("language", "vi"),
            title = o.optString("title", ""),
            state = o.optString("state", "published"),
            unknownCapability = o.optBoolean("unknownCapability", false)
        )
    }
}
