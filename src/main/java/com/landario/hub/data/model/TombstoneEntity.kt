/*
 * Describes a removed entity parsed from JSON.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class TombstoneEntity(
    val id: String,
    val type: String,
    val name: String,
    val state: String
) {
    companion object {
        /**
         * A missing id or type throws JSONException. The name defaults to empty and the state to
         * "withdrawn".
         */
        fun fromJson(o: JSONObject): TombstoneEntity = TombstoneEntity(
            id = o.getString("id"),
            type = o.getString("type"),
            name = o.optString("name", ""),
            state = o.optString("state", "withdrawn")
        )
    }
}
