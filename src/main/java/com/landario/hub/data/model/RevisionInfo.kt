/*
 * Holds one revision record, built from JSON by fromJson.
 */
package com.landario.hub.data.model

import org.json.JSONException
import org.json.JSONObject

data class RevisionInfo(
    val version: Int,
    val timestamp: String,
    val operator: String,
    val signature: String,
    val itemCount: Int,
    val checksum: String
) {
    companion object {
        /**
         * A missing or mistyped version, timestamp or operator throws JSONException. The other
         * fields fall back to an empty string or 0.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): RevisionInfo = RevisionInfo(
            version = o.getInt("version"),
            timestamp = o.getString("timestamp"),
            operator = o.getString("operator"),
            signature = o.optString("signature", ""),
            itemCount = o.optInt("itemCount", 0),
            checksum = o.optString("checksum", "")
        )
    }
}
