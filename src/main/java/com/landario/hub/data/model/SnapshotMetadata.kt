/*
 * Summarises a snapshot: a total, per-key counts and a checksum, all read leniently from JSON.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class SnapshotMetadata(
    val totalItems: Int,
    val counts: Map<String, Int>,
    val checksum: String
) {
    companion object {
        fun fromJson(o: JSONObject): SnapshotMetadata {
            // A missing "counts" object gives an empty map, not an error.
            val countsObj = o.optJSONObject("counts") ?: JSONObject()
            val counts = mutableMapOf<String, Int>()
            // Each key is copied, and a value that can't be read as an int is stored as 0.
            countsObj.keys().forEach { key ->
                counts[key] = countsObj.optInt(key, 0)
            }
            return SnapshotMetadata(
                totalItems = o.optInt("totalItems", 0),
                counts = counts,
                checksum = o.optString("checksum", "")
            )
        }
    }
}
