/*
 * Keeps the latest catalog snapshot in three places: a volatile in-memory field, a JSON file in
 * the app's files directory, and SharedPreferences entries for version, timestamp, last-fetch time
 * and a public key. Reads check memory first, then parse the file with CatalogSnapshot.fromJson
 * and memoize the result. When neither source has a snapshot, a fixed demo catalog is returned
 * instead. saveSnapshot updates memory, then prefs, then the file. isStale and savedVersion
 * consult only prefs, so they reflect the last save call rather than what the file currently
 * holds.
 */
package com.landario.hub.data.cache

import android.content.Context
import android.content.SharedPreferences

import com.landario.hub.data.model.AppEntity
import com.landario.hub.data.model.CatalogSnapshot
import com.landario.hub.data.model.GameEntity
import com.landario.hub.data.model.SnapshotMetadata

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cache cho CatalogSnapshot.
 *
 * Snapshot được serialize dạng JSON và lưu trong file; version, timestamp
 * và thời điểm fetch lưu trong SharedPreferences.
 */
class CatalogCache(context: Context) {

    /**
     * The constructor's context is not stored as a property, so only application-scoped objects
     * outlive the constructor.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val snapshotFile: File = File(context.applicationContext.filesDir, SNAPSHOT_FILE)

    /**
     * Volatile makes a write on one thread visible to reads on others. There is no lock, so two
     * threads calling loadLatest at once may both parse the file.
     */
    @Volatile
    private var cachedSnapshot: CatalogSnapshot? = null

    /** Demo bootstrap data — dùng khi chưa có catalog trong cache. */
    private fun buildDemoSnapshot(): CatalogSnapshot {
        // Five demo apps. Each one's minSdk and abi are written under a nested compatibility
        // object when serialized.
        val apps = listOf(
            AppEntity(
                appId = "app_netflix_tts",
                name = "Phụ Đề Netflix",
                packageName = "com.kanna.netflixsubtitletts.hub",
                version = "1.0.0",
                capabilities = listOf("tts", "accessibility", "overlay"),
                minSdk = 26,
                abi = listOf("arm64-v8a"),
                state = "published",
                description = "Đọc phụ đề Netflix bằng TTS",
            ),
            AppEntity(
                appId = "app_translate_free",
                name = "Dịch bằng nút",
                packageName = "com.landario.hub.app.translator",
                version = "1.0.0",
                capabilities = listOf("translate"),
                minSdk = 21,
                abi = listOf("arm64-v8a", "armeabi-v7a"),
                state = "published",
                description = "Dịch nhanh mọi game",
            ),
            AppEntity(
                appId = "app_reader",
                name = "Đọc module",
                packageName = "com.landario.hub.app.reader",
                version = "1.0.0",
                capabilities = listOf("reader"),
                minSdk = 21,
                abi = listOf("arm64-v8a", "armeabi-v7a"),
                state = "published",
                description = "Module donate riêng",
            ),
            AppEntity(
                appId = "app_premium_ocr",
                name = "Phím & TTS",
                packageName = "com.landario.hub.app.ocr",
                version = "1.0.0",
                capabilities = listOf("vip", "ocr", "tts"),
                minSdk = 21,
                abi = listOf("arm64-v8a"),
                state = "published",
                description = "Đọc và hiện phụ đề",
            ),
            AppEntity(
                appId = "app_auto_translate",
                name = "Dịch tự động",
                packageName = "com.landario.hub.app.autotranslate",
                version = "1.0.0",
                capabilities = listOf("vip", "autotranslate"),
                minSdk = 21,
                abi = listOf("arm64-v8a"),
                state = "published",
                description = "Dịch bằng Google",
            ),
        )

        // Six demo games with order 1 to 6, all marked featured.
        val games = listOf(
            GameEntity(
                gameId = "game_mini_puzzle",
                title = "Mini Puzzle",
                relationship = "standalone",
                editions = listOf("standard"),
                state = "published",
                order = 1,
                featured = true,
            ),
            GameEntity(
                gameId = "game_adventure_demo",
                title = "Adventure Demo",
                relationship = "standalone",
                editions = listOf("standard"),
                state = "published",
                order = 2,
                featured = true,
            ),
            GameEntity(
                gameId = "game_rpg_classic",
                title = "RPG Classic",
                relationship = "standalone",
                editions = listOf("standard", "extended"),
                state = "published",
                order = 3,
                featured = true,
            ),
            GameEntity(
                gameId = "game_strategy_premium",
                title = "Strategy Premium",
                relationship = "standalone",
                editions = listOf("standard"),
                state = "published",
                order = 4,
                featured = true,
            ),
            GameEntity(
                gameId = "game_action_heroes",
                title = "Action Heroes",
                relationship = "standalone",
                editions = listOf("standard"),
                state = "published",
                order = 5,
                featured = true,
            ),
            GameEntity(
                gameId = "game_horror_night",
                title = "Horror Night",
                relationship = "standalone",
                editions = listOf("standard"),
                state = "published",
                order = 6,
                featured = true,
            ),
        )

        // Metadata is derived from the lists above: totalItems = 5 + 6 = 11, with counts apps = 5
        // and games = 6.
        return CatalogSnapshot(
            version = 0,
            timestamp = "2026-09-24T00:00:00Z",
            operator = "LANDARIO",
            signature = "",
            apps = apps,
            games = games,
            content = emptyList(),
            tombstones = emptyList(),
            metadata = SnapshotMetadata(
                totalItems = apps.size + games.size,
                counts = mapOf(
                    "apps" to apps.size,
                    "games" to games.size,
                ),
                checksum = "",
            ),
            canonicalPayload = "",
        )
    }

    fun loadLatest(): CatalogSnapshot? {
        // A memory hit never touches disk, so a file changed behind this object is not re-read
        // until clear() resets the field.
        cachedSnapshot?.let { return it }
        // A missing file yields null, and loadLatestOrDemo then substitutes the demo catalog.
        if (!snapshotFile.exists()) return null
        return try {
            val json = JSONObject(snapshotFile.readText())
            // The parsed snapshot is memoized, so later calls skip both file I/O and parsing.
            CatalogSnapshot.fromJson(json).also { cachedSnapshot = it }
        } catch (e: Exception) {
            // Any read or parse failure deletes the file, so the next call returns null at the
            // exists() check instead of failing again. Prefs are left as they were.
            snapshotFile.delete()
            null
        }
    }

    /**
     * The demo snapshot is built fresh on each call and is never stored, so loadLatest keeps
     * returning null until saveSnapshot runs.
     */
    fun loadLatestOrDemo(): CatalogSnapshot = loadLatest() ?: buildDemoSnapshot()

    fun saveSnapshot(snapshot: CatalogSnapshot) {
        // Memory is updated first, so loadLatest returns this snapshot even if the file write
        // below fails.
        cachedSnapshot = snapshot
        // apply() commits asynchronously. lastFetchedAt records the wall-clock time of this save,
        // not the snapshot's own timestamp.
        prefs.edit()
            .putInt(KEY_VERSION, snapshot.version)
            .putString(KEY_TIMESTAMP, snapshot.timestamp)
            .putLong(KEY_LAST_FETCHED_AT, System.currentTimeMillis())
            .apply()
        try {
            // writeText replaces the whole file with the serializer's output, which is what
            // loadLatest later hands to CatalogSnapshot.fromJson.
            snapshotFile.writeText(serializeSnapshot(snapshot))
        } catch (e: Exception) {
        }
    }

    /**
     * Resets all three stores. Clearing prefs also removes the saved public key, so afterwards
     * savedVersion is null and isStale is true.
     */
    fun clear() {
        cachedSnapshot = null
        prefs.edit().clear().apply()
        snapshotFile.delete()
    }

    /**
     * Returns null when the key was never written or the stored value is negative. For example, a
     * saved version 7 gives 7, and a saved 0 gives 0.
     */
    fun savedVersion(): Int? =
        prefs.takeIf { it.contains(KEY_VERSION) }?.getInt(KEY_VERSION, -1)?.takeIf { it >= 0 }

    /**
     * 0 means no save has happened since install or the last clear(). isStale treats that value as
     * always stale.
     */
    fun lastFetchedAt(): Long = prefs.getLong(KEY_LAST_FETCHED_AT, 0L)

    /**
     * Worked example with the default 86,400,000 ms TTL: last = 1,000 and now = 86,401,001 gives a
     * difference of 86,400,001, which is stale. A difference exactly equal to the TTL is not
     * stale, because the comparison is strict.
     */
    fun isStale(ttlMs: Long = DEFAULT_TTL_MS): Boolean {
        val last = lastFetchedAt()
        if (last == 0L) return true
        return System.currentTimeMillis() - last > ttlMs
    }

    /**
     * The PEM text lives in the same prefs file as the cache keys and survives saveSnapshot but
     * not clear().
     */
    fun savedPublicKey(): String? = prefs.getString(KEY_PUBLIC_KEY, null)

    fun savePublicKey(pem: String) {
        prefs.edit().putString(KEY_PUBLIC_KEY, pem).apply()
    }

    // ── Serialize snapshot ──

    private fun serializeSnapshot(s: CatalogSnapshot): String {
        // Builds the on-disk shape: apps, games and content are nested under an entities object,
        // while tombstones and metadata sit at the top level.
        val json = JSONObject().apply {
            put("version", s.version)
            put("timestamp", s.timestamp)
            put("operator", s.operator)
            put("signature", s.signature)
            put("entities", JSONObject().apply {
                put("apps", JSONArray().apply {
                    s.apps.forEach { a -> put(JSONObject().apply {
                        put("appId", a.appId)
                        put("name", a.name)
                        put("packageName", a.packageName)
                        put("version", a.version)
                        put("capabilities", JSONArray(a.capabilities))
                        // Each AppEntity's flat minSdk and abi fields are grouped under a nested
                        // compatibility object in the JSON.
                        put("compatibility", JSONObject().apply {
                            put("minSdk", a.minSdk)
                            put("abi", JSONArray(a.abi))
                        })
                        put("state", a.state)
                        put("description", a.description)
                    }) }
                })
                put("games", JSONArray().apply {
                    s.games.forEach { g -> put(JSONObject().apply {
                        put("gameId", g.gameId)
                        put("title", g.title)
                        put("relationship", g.relationship)
                        put("editions", JSONArray(g.editions))
                        put("state", g.state)
                        put("order", g.order)
                        put("hasReview", g.hasReview)
                        put("featured", g.featured)
                    }) }
                })
                put("content", JSONArray().apply {
                    s.content.forEach { c -> put(JSONObject().apply {
                        put("contentId", c.contentId)
                        // A null parentId is written as JSONObject.NULL so the key stays present
                        // with a JSON null. Passing Kotlin null to org.json put would remove the
                        // key instead.
                        put("parentId", c.parentId ?: JSONObject.NULL)
                        put("type", c.type)
                        put("schema", c.schema)
                        put("language", c.language)
                        put("title", c.title)
                        put("state", c.state)
                        put("unknownCapability", c.unknownCapability)
                    }) }
                })
                put("relationships", JSONArray())
                put("releases", JSONArray())
            })
            put("tombstones", JSONArray().apply {
                s.tombstones.forEach { t -> put(JSONObject().apply {
                    put("id", t.id)
                    put("type", t.type)
                    put("name", t.name)
                    put("state", t.state)
                }) }
            })
            put("metadata", JSONObject().apply {
                put("totalItems", s.metadata.totalItems)
                put("counts", JSONObject().apply {
                    // Each map entry becomes one property of counts, for example apps = 5 and
                    // games = 6 for the demo snapshot.
                    s.metadata.counts.forEach { (k, v) -> put(k, v) }
                })
                put("checksum", s.metadata.checksum)
            })
            put("canonicalPayload", s.canonicalPayload)
        }
        // toString() without an indent argument produces compact single-line JSON.
        return json.toString()
    }

    companion object {
        /**
         * 24 * 60 * 60 = 86,400 as Int, then multiplying by 1000L promotes the result to Long,
         * giving 86,400,000.
         */
        const val DEFAULT_TTL_MS = 24 * 60 * 60 * 1000L // 24h

        /**
         * All keys below share this one prefs file, which clear() wipes entirely.
         */
        private const val PREFS = "hub_catalog_cache"
        private const val KEY_VERSION = "version"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_LAST_FETCHED_AT = "lastFetchedAt"
        private const val KEY_PUBLIC_KEY = "publicKey"
        private const val SNAPSHOT_FILE = "catalog_snapshot.json"
    }
}
