/*
 * Serves subtitle file listings and read-only file descriptors to other apps through a
 * ContentProvider, and answers binder call() requests that check whether a session handle is still
 * usable. Handles and per-content file lists live in two concurrent maps that the plugin fills
 * through registerHandle() and registerFiles(). Each write re-serialises the whole map as JSON
 * into SharedPreferences, and onCreate() reads both back before any request is served. query()
 * lists a content's files from the index, openFile() looks a name up in that same index and opens
 * its storagePath, and call() dispatches to validateSession() or revoke(), which read and update
 * the handle map.
 */
package com.landario.hub.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared Hub Subtitle Provider — Plugin side.
 *
 * Manages:
 *  - Handle cache (persisted to SharedPreferences, keyed by handleId)
 *  - Content index (contentId → list of SubtitleFileMeta)
 *  - ContentProvider URIs: content://com.landario.hub.subtitles/tree/{contentId}
 *  - Provider methods: subscribeContent, validateSession, revoke
 *
 * Does NOT store file bytes. File metadata (including storagePath) is injected via registerFiles().
 */
class HubSubtitleProvider : ContentProvider() {

    /**
     * The BUNDLE_ keys and REASON_ codes make up the reply format of call(), and the COLUMN_ names
     * are the cursor columns that query() returns.
     */
    companion object {
        private const val TAG = "HubSubtitleProvider"
        private const val PREFS_NAME = "hub_subtitle_provider_cache"
        private const val KEY_HANDLES = "handles_json"
        private const val KEY_FILES = "files_json"

        /**
         * Codes returned by uriMatcher; UriMatcher.NO_MATCH is -1, so none of these collide with
         * it.
         */
        private const val MATCH_TREE_ROOT = 1
        private const val MATCH_TREE_CONTENT = 2
        private const val MATCH_FILES_CONTENT = 3
        private const val MATCH_FILES_FILE = 4

        // Provider extras keys
        const val BUNDLE_HANDLE_ID = "handleId"
        const val BUNDLE_VALID = "valid"
        const val BUNDLE_REASON = "reason"
        const val BUNDLE_CONTENT_URI = "contentUri"

        // Stable reason codes for provider call response.
        const val REASON_INVALID_INPUT = "INVALID_INPUT"
        const val REASON_NOT_FOUND = "NOT_FOUND"
        const val REASON_REVOKED = "REVOKED"
        const val REASON_EXPIRED = "EXPIRED"
        const val REASON_ACCOUNT_MISMATCH = "ACCOUNT_MISMATCH"
        const val REASON_INSUFFICIENT_SCOPE = "INSUFFICIENT_SCOPE"
        const val REASON_BACKEND_ERROR = "BACKEND_ERROR"

        // Document columns
        const val COLUMN_DOC_ID = "doc_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_MIME = "mime_type"
        const val COLUMN_SIZE = "size"
        const val COLUMN_PATH = "path"
    }

    /**
     * Registers tree, tree/{contentId}, files/{contentId} and files/{contentId}/{fileName}; each
     * '*' matches exactly one segment, so files/42/en.srt maps to MATCH_FILES_FILE and files/42 to
     * MATCH_FILES_CONTENT.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(HubSubtitleProviderConfig.AUTHORITY, HubSubtitleProviderConfig.PATH_TREE, MATCH_TREE_ROOT)
        addURI(HubSubtitleProviderConfig.AUTHORITY, "${HubSubtitleProviderConfig.PATH_TREE}/*", MATCH_TREE_CONTENT)
        addURI(HubSubtitleProviderConfig.AUTHORITY, "${HubSubtitleProviderConfig.PATH_FILES}/*", MATCH_FILES_CONTENT)
        addURI(HubSubtitleProviderConfig.AUTHORITY, "${HubSubtitleProviderConfig.PATH_FILES}/*/*", MATCH_FILES_FILE)
    }

    /**
     * Assigned in onCreate(); every load and save goes through it, so those paths assume
     * onCreate() has already run.
     */
    private lateinit var prefs: SharedPreferences
    // call() runs on binder threads, so both maps take concurrent reads and writes.
    private val handleCache = ConcurrentHashMap<String, CachedHandle>()
    /**
     * Maps a contentId to its complete file list; registerFiles() replaces the list as a whole
     * rather than merging into it.
     */
    private val fileIndex = ConcurrentHashMap<String, List<SubtitleFileMeta>>()

    /**
     * Runs before the provider serves requests, so both maps are filled from disk before query(),
     * openFile() or call() read them.
     */
    override fun onCreate(): Boolean {
        Log.i(TAG, "HubSubtitleProvider created (authority=${HubSubtitleProviderConfig.AUTHORITY})")
        prefs = context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadCacheFromDisk()
        return true
    }

    /**
     * Rebuilds both maps from the JSON arrays that saveHandlesToDisk() and saveFilesToDisk()
     * write; a key that was never saved leaves its map untouched.
     */
    private fun loadCacheFromDisk() {
        try {
            prefs.getString(KEY_HANDLES, null)?.let { json ->
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // The stored handleId becomes the map key, so if the array holds the same id
                    // twice, only the last entry survives.
                    handleCache[obj.getString("handleId")] = CachedHandle(
                        handleId = obj.getString("handleId"),
                        contentId = obj.getString("contentId"),
                        accountId = obj.getString("accountId"),
                        scope = obj.getString("scope"),
                        revoked = obj.getBoolean("revoked"),
                        expiresAtEpochMs = obj.getLong("expiresAtEpochMs"),
                        expiresAt = obj.getString("expiresAt")
                    )
                }
                Log.i(TAG, "Loaded ${handleCache.size} handles from disk")
            }
            prefs.getString(KEY_FILES, null)?.let { json ->
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val contentId = obj.getString("contentId")
                    val filesArr = obj.getJSONArray("files")
                    val files = mutableListOf<SubtitleFileMeta>()
                    for (j in 0 until filesArr.length()) {
                        val f = filesArr.getJSONObject(j)
                        files += SubtitleFileMeta(
                            name = f.getString("name"),
                            sizeBytes = f.getLong("sizeBytes"),
                            mimeType = f.getString("mimeType"),
                            storagePath = f.getString("storagePath")
                        )
                    }
                    fileIndex[contentId] = files
                }
                Log.i(TAG, "Loaded ${fileIndex.size} file indices from disk")
            }
        } catch (e: Exception) {
            // Any parse error, such as a missing field, clears both maps even if the handles had
            // already loaded, so the provider never starts with only half of its state.
            Log.w(TAG, "Failed to load cache from disk, starting fresh", e)
            handleCache.clear()
            fileIndex.clear()
        }
    }

    /**
     * Serialises every cached handle, revoked ones included, into one JSON array that replaces the
     * stored string.
     */
    private fun saveHandlesToDisk() {
        try {
            val arr = JSONArray()
            for (h in handleCache.values) {
                arr.put(JSONObject().apply {
                    put("handleId", h.handleId)
                    put("contentId", h.contentId)
                    put("accountId", h.accountId)
                    put("scope", h.scope)
                    put("revoked", h.revoked)
                    put("expiresAtEpochMs", h.expiresAtEpochMs)
                    put("expiresAt", h.expiresAt)
                })
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a failed disk write is not caught here.
            prefs.edit().putString(KEY_HANDLES, arr.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save handles to disk", e)
        }
    }

    /**
     * Writes one object per contentId that holds its files array, the same layout
     * loadCacheFromDisk() reads back.
     */
    private fun saveFilesToDisk() {
        try {
            val arr = JSONArray()
            for ((contentId, files) in fileIndex) {
                val filesArr = JSONArray()
                for (f in files) {
                    filesArr.put(JSONObject().apply {
                        put("name", f.name)
                        put("sizeBytes", f.sizeBytes)
                        put("mimeType", f.mimeType)
                        put("storagePath", f.storagePath)
                    })
                }
                arr.put(JSONObject().apply {
                    put("contentId", contentId)
                    put("files", filesArr)
                })
            }
            prefs.edit().putString(KEY_FILES, arr.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save files to disk", e)
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // ContentProvider interface
    // ─────────────────────────────────────────────────────────────────

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = when (val match = uriMatcher.match(uri)) {
        // Only tree and tree/{contentId} are listable; files URIs do match but fall through to the
        // else branch below and throw.
        UriMatcher.NO_MATCH -> throw IllegalArgumentException("Unknown URI: $uri")
        MATCH_TREE_ROOT -> {
            // Root directory listing is always empty
            buildDirectoryCursor(emptyList())
        }
        MATCH_TREE_CONTENT -> {
            val contentId = HubSubtitleProviderConfig.parseContentIdFromTreeUri(uri)
                ?: throw IllegalArgumentException("Invalid tree URI: $uri")
            // A contentId with no registered files gives an empty cursor, not an error.
            buildFilesCursor(contentId, fileIndex[contentId] ?: emptyList())
        }
        else -> throw IllegalArgumentException("Unsupported URI match: $uri (match=$match)")
    }

    /**
     * Listing URIs get the directory MIME and a single file gets the fixed subtitle MIME, whatever
     * mimeType the index holds for it; unknown URIs give null.
     */
    override fun getType(uri: Uri): String? = when (uriMatcher.match(uri)) {
        MATCH_TREE_ROOT, MATCH_TREE_CONTENT, MATCH_FILES_CONTENT ->
            HubSubtitleProviderConfig.MIME_DIRECTORY
        MATCH_FILES_FILE ->
            HubSubtitleProviderConfig.MIME_SUBTITLE
        else -> null
    }

    /**
     * Data enters only through registerHandle() and registerFiles(), so the ContentProvider write
     * methods all throw.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("insert not supported (read-only Provider)")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("update not supported (read-only Provider)")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("delete not supported (read-only Provider)")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        return openFileInternal(uri, mode)
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val pfd = openFileInternal(uri, mode) ?: return null
        // The descriptor is wrapped from offset 0 with UNKNOWN_LENGTH, so readers get the whole
        // file rather than the sizeBytes recorded in the index.
        return AssetFileDescriptor(pfd, 0L, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * Resolves files/{contentId}/{fileName} by exact name in the index, then opens the stored path
     * read-only whatever mode was requested; a URI, contentId or name that doesn't resolve throws
     * FileNotFoundException.
     */
    private fun openFileInternal(uri: Uri, mode: String): ParcelFileDescriptor? {
        val match = uriMatcher.match(uri)
        if (match != MATCH_FILES_FILE) {
            throw FileNotFoundException("Unsupported URI for openFile: $uri (match=$match)")
        }

        val (contentId, fileName) = HubSubtitleProviderConfig.parseFileUri(uri)
            ?: throw FileNotFoundException("Invalid files URI: $uri")

        val files = fileIndex[contentId] ?: emptyList()
        // find returns the first match, so if a list holds two entries with the same name, only
        // the earlier one can be opened.
        val meta = files.find { it.name == fileName }
            ?: throw FileNotFoundException("File not found: $contentId/$fileName")

        Log.i(TAG, "openFile: contentId=$contentId fileName=$fileName size=${meta.sizeBytes}")
        // ParcelFileDescriptor.open throws FileNotFoundException if nothing exists at storagePath.
        return ParcelFileDescriptor.open(File(meta.storagePath), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * arg is only logged and never used; an unknown method returns null instead of a Bundle.
     */
    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?
    ): Bundle? {
        Log.i(TAG, "call: method=$method arg=$arg")
        return when (method) {
            HubSubtitleProviderConfig.METHOD_SUBSCRIBE_CONTENT -> subscribeContent(extras)
            HubSubtitleProviderConfig.METHOD_REVOKE -> revoke(extras)
            HubSubtitleProviderConfig.METHOD_VALIDATE_SESSION -> validateSession(extras)
            else -> {
                Log.w(TAG, "Unknown method: $method")
                null
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Provider methods
    // ─────────────────────────────────────────────────────────────────

    /** Answers as [validateSession] does for the handle in the extras. */
    private fun subscribeContent(extras: Bundle?): Bundle = validateSession(extras)

    /**
     * Checks run in a fixed order: missing or blank handleId, unknown handle, revoked, expired,
     * and the first that fails sets the reason code, so a handle that is both revoked and expired
     * reports REVOKED. Only when all pass does it reply valid=true with the tree URI of the
     * handle's content.
     */
    private fun validateSession(extras: Bundle?): Bundle {
        val handleId = extras?.getString(BUNDLE_HANDLE_ID)
            ?: return errorBundle(REASON_INVALID_INPUT, "Missing handleId")

        if (handleId.isBlank()) return errorBundle(REASON_INVALID_INPUT, "Empty handleId")

        val handle = handleCache[handleId]
            ?: return errorBundle(REASON_NOT_FOUND, "Handle not found")

        if (handle.revoked) {
            return errorBundle(REASON_REVOKED, "Handle already revoked")
        }

        // The bound is inclusive: with expiresAtEpochMs = 1000, a call at exactly 1000 ms already
        // counts as expired.
        if (System.currentTimeMillis() >= handle.expiresAtEpochMs) {
            return errorBundle(REASON_EXPIRED, "Handle expired at ${handle.expiresAt}")
        }

        return Bundle().apply {
            putBoolean(BUNDLE_VALID, true)
            // The string has the tree/{contentId} form that query() lists files for.
            putString(BUNDLE_CONTENT_URI, HubSubtitleProviderConfig.treeUri(handle.contentId))
        }
    }

    /**
     * Marks a cached handle revoked and persists the map; the handle stays in the cache, so a
     * later validateSession() for it answers REVOKED rather than NOT_FOUND. A null handleId
     * changes nothing, and the reply carries valid=true in every case.
     */
    private fun revoke(extras: Bundle?): Bundle {
        val handleId = extras?.getString(BUNDLE_HANDLE_ID)
        if (handleId != null) {
            // copy() builds a new value that replaces the old entry; an unknown handleId leaves
            // the map unchanged, though it is still saved.
            handleCache[handleId]?.let { handleCache[handleId] = it.copy(revoked = true) }
            saveHandlesToDisk()
            Log.i(TAG, "Revoked handle $handleId")
        }
        return Bundle().apply {
            putBoolean(BUNDLE_VALID, true)
        }
    }

    /**
     * Every failure reply carries valid=false, one of the REASON_ codes and a readable text under
     * the literal key message.
     */
    private fun errorBundle(reason: String, message: String): Bundle = Bundle().apply {
        putBoolean(BUNDLE_VALID, false)
        putString(BUNDLE_REASON, reason)
        putString("message", message)
    }

    // ─────────────────────────────────────────────────────────────────
    // Public API for plugin to inject data
    // ─────────────────────────────────────────────────────────────────

    /**
     * Stores the handle locally and persists it, so later validateSession() calls can find it.
     */
    fun registerHandle(
        handleId: String,
        contentId: String,
        accountId: String,
        scope: String,
        expiresAtEpochMs: Long
    ) {
        // Overwrites any existing handle with this id, which also clears an earlier revoked flag;
        // expiresAt is the epoch value formatted by Date.toString() in the default time zone and
        // appears only in messages.
        handleCache[handleId] = CachedHandle(
            handleId = handleId,
            contentId = contentId,
            accountId = accountId,
            scope = scope,
            revoked = false,
            expiresAtEpochMs = expiresAtEpochMs,
            expiresAt = Date(expiresAtEpochMs).toString()
        )
        saveHandlesToDisk()
        Log.i(TAG, "Registered handle $handleId contentId=$contentId expiresAt=${handleCache[handleId]?.expiresAt}")
    }

    /**
     * Stores and persists the file metadata for a content id, replacing any previous list.
     */
    fun registerFiles(contentId: String, files: List<SubtitleFileMeta>) {
        // Stores the caller's list as given, so every later query() and openFile() for this
        // contentId sees exactly that list.
        fileIndex[contentId] = files
        saveFilesToDisk()
        Log.i(TAG, "Registered ${files.size} files for content $contentId")
    }

    // ─────────────────────────────────────────────────────────────────
    // Cursor builders
    // ─────────────────────────────────────────────────────────────────

    private fun buildDirectoryCursor(entries: List<DocumentEntry>): Cursor {
        // The columns are doc_id, name and mime_type; query() only passes an empty list, so the
        // result has these columns and no rows.
        val cursor = MatrixCursor(arrayOf(COLUMN_DOC_ID, COLUMN_NAME, COLUMN_MIME))
        for (e in entries) {
            cursor.addRow(arrayOf(e.docId, e.name, e.mime))
        }
        return cursor
    }

    private fun buildFilesCursor(contentId: String, files: List<SubtitleFileMeta>): Cursor {
        val cursor = MatrixCursor(
            arrayOf(COLUMN_DOC_ID, COLUMN_NAME, COLUMN_SIZE, COLUMN_MIME, COLUMN_PATH)
        )
        for (f in files) {
            // doc_id has the form /{contentId}/{name}, for example /42/en.srt, and the path column
            // exposes the storagePath that openFile() opens.
            cursor.addRow(arrayOf<Any?>("/$contentId/${f.name}", f.name, f.sizeBytes, f.mimeType, f.storagePath))
        }
        return cursor
    }
}
