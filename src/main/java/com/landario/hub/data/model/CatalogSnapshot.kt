/*
 * Parses a catalog snapshot JSON object into typed lists of apps, games, content and tombstones,
 * then assesses each item against a client's capability set and device profile. fromJson reads the
 * three entity arrays from a nested "entities" object through the shared parseList helper,
 * treating missing arrays as empty, while version, timestamp, operator, signature and metadata are
 * required and throw when absent. capabilityState and compatibilityState are independent read-only
 * passes that return one assessment per item, in list order.
 */
package com.landario.hub.data.model

import org.json.JSONArray
import org.json.JSONObject

data class CatalogSnapshot(
    val version: Int,
    val timestamp: String,
    val operator: String,
    val signature: String,
    val apps: List<AppEntity>,
    val games: List<GameEntity>,
    val content: List<ContentEntity>,
    val tombstones: List<TombstoneEntity>,
    val metadata: SnapshotMetadata,
    val canonicalPayload: String
) {
    companion object {
        fun fromJson(o: JSONObject): CatalogSnapshot {
            // A missing "entities" object is replaced by an empty one, so the apps, games and
            // content lists come out empty instead of failing.
            val entities = o.optJSONObject("entities") ?: JSONObject()
            val apps = entities.optJSONArray("apps").let { parseList(it) { a -> AppEntity.fromJson(a) } }
            val games = entities.optJSONArray("games").let { parseList(it) { g -> GameEntity.fromJson(g) } }
            val content = entities.optJSONArray("content").let { parseList(it) { c -> ContentEntity.fromJson(c) } }
            // Tombstones are read from the top level of the snapshot, not from inside "entities".
            val tombstones = o.optJSONArray("tombstones").let { parseList(it) { t -> TombstoneEntity.fromJson(t) } }

            return CatalogSnapshot(
                version = o.getInt("version"),
                timestamp = o.getString("timestamp"),
                operator = o.getString("operator"),
                signature = o.getString("signature"),
                apps = apps,
                games = games,
                content = content,
                tombstones = tombstones,
                metadata = SnapshotMetadata.fromJson(o.getJSONObject("metadata")),
                canonicalPayload = o.optString("canonicalPayload", "")
            )
        }

        /**
         * Applies transform to each element in index order, where a null array yields an empty
         * list and a non-object element makes getJSONObject throw.
         */
        private fun <T> parseList(arr: JSONArray?, transform: (JSONObject) -> T): List<T> {
            if (arr == null) return emptyList()
            val list = mutableListOf<T>()
            for (i in 0 until arr.length()) {
                list.add(transform(arr.getJSONObject(i)))
            }
            return list
        }
    }

    /**
     * Tính capability state cho từng item dựa trên client capabilities.
     */
    fun capabilityState(coreCapabilities: Set<String>): List<CapabilityAssessment> {
        val result = mutableListOf<CapabilityAssessment>()

        for (app in apps) {
            // Blank capability strings are ignored. For example, caps ["a", "", "b"] with core
            // {"a"} give UNSUPPORTED_CAPABILITY with a reason naming only "b".
            val unknownCaps = app.capabilities.filter { it !in coreCapabilities && it.isNotBlank() }
            result.add(CapabilityAssessment(
                itemId = app.appId, itemType = "app", name = app.name,
                state = if (unknownCaps.isNotEmpty()) ItemCapabilityState.UNSUPPORTED_CAPABILITY else ItemCapabilityState.RESOLVED,
                reason = if (unknownCaps.isNotEmpty()) "Capability không hỗ trợ: ${unknownCaps.joinToString()}" else null
            ))
        }

        // Games get no capability check and are always marked RESOLVED.
        for (game in games) {
            result.add(CapabilityAssessment(
                itemId = game.gameId, itemType = "game", name = game.title,
                state = ItemCapabilityState.RESOLVED, reason = null
            ))
        }

        for (ct in content) {
            // A content item is unsupported if its own flag is set or if it has a non-blank schema
            // outside the core set, and its itemType comes from the item's type field.
            val hasUnknown = ct.unknownCapability || (ct.schema.isNotBlank() && ct.schema !in coreCapabilities)
            result.add(CapabilityAssessment(
                itemId = ct.contentId, itemType = ct.type, name = ct.title,
                state = if (hasUnknown) ItemCapabilityState.UNSUPPORTED_CAPABILITY else ItemCapabilityState.RESOLVED,
                reason = if (hasUnknown) "Schema/contentType không hỗ trợ" else null
            ))
        }
        return result
    }

    /**
     * Tính compatibility state cho từng app dựa trên thiết bị client.
     */
    fun compatibilityState(clientMinSdk: Int, clientAbi: Set<String>): List<CompatibilityAssessment> {
        val result = mutableListOf<CompatibilityAssessment>()

        for (app in apps) {
            // A clientMinSdk of 30 against an app minSdk of 33 fails this check.
            val sdkOk = clientMinSdk >= app.minSdk
            // An empty abi list accepts any device, and otherwise one shared ABI is enough; for
            // example, app [arm64-v8a, x86_64] with client {arm64-v8a} passes.
            val abiOk = if (app.abi.isNotEmpty()) app.abi.any { it in clientAbi } else true
            val compatible = sdkOk && abiOk
            result.add(CompatibilityAssessment(
                itemId = app.appId, itemType = "app", name = app.name,
                state = if (compatible) ItemCompatibilityState.COMPATIBLE else ItemCompatibilityState.INCOMPATIBLE_VERSION,
                reason = when {
                    // The SDK check is tested first, so when both checks fail only the SDK reason
                    // is reported.
                    !sdkOk -> "Yêu cầu Android ${app.minSdk}+ (thiết bị: $clientMinSdk)"
                    !abiOk -> "ABI không tương thích: ${app.abi.joinToString()}"
                    else -> null
                }
            ))
        }
        return result
    }
}
