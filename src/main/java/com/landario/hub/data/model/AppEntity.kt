/*
 * Holds one app's catalog record, parsed from JSON by fromJson; isVip, isFree and hasVipFeatures
 * are derived from capabilities at construction unless passed explicitly.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class AppEntity(
    val appId: String,
    val name: String,
    val packageName: String,
    val version: String,
    val capabilities: List<String>,
    val minSdk: Int,
    val abi: List<String>,
    val state: String,
    val description: String = "",
    // An app counts as VIP when any capability mentions "vip" or "premium"
    val isVip: Boolean = capabilities.any { it.contains("vip", true) || it.contains("premium", true) },
    val isFree: Boolean = !isVip,
    val hasVipFeatures: Boolean = isVip
) {
    companion object {
        fun fromJson(o: JSONObject): AppEntity {
            // A missing compatibility object becomes an empty one, so minSdk falls back to 21 and
            // abi to arm64-v8a.
            val compat = o.optJSONObject("compatibility") ?: JSONObject()
            val caps = o.optJSONArray("capabilities")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
            // An absent abi array defaults to arm64-v8a, but an empty array stays an empty list.
            val abi = compat.optJSONArray("abi")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: listOf("arm64-v8a")
            // appId and name use getString, so a record lacking either throws JSONException; every
            // other field has a default.
            return AppEntity(
                appId = o.getString("appId"),
                name = o.getString("name"),
                packageName = o.optString("packageName", ""),
                version = o.optString("version", "1.0.0"),
                capabilities = caps,
                minSdk = compat.optInt("minSdk", 21),
                abi = abi,
                state = o.optString("state", "published"),
                description = o.optString("description", "")
            )
        }
    }
}
