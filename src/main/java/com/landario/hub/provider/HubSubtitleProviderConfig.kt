/*
 * Defines the provider authority, the tree and files path layout, the MIME types and the call()
 * method names, and builds and parses the matching content URIs so that the provider and its
 * callers share one format.
 */
package com.landario.hub.provider

import android.net.Uri

/**
 * Shared authority + URI layout for the Hub Subtitle ContentProvider.
 */
object HubSubtitleProviderConfig {
    const val AUTHORITY = "com.landario.hub.subtitles"

    const val PATH_TREE = "tree"
    const val PATH_FILES = "files"

    const val PATH_DELIMITER = "/"

    // MIME types
    const val MIME_DIRECTORY = "vnd.android.cursor.dir/vnd.android.document/directory"
    const val MIME_SUBTITLE = "application/x-subtitle"

    // Provider methods
    const val METHOD_SUBSCRIBE_CONTENT = "landario_subscribe_content_v1"
    const val METHOD_REVOKE = "landario_revoke_v1"
    const val METHOD_VALIDATE_SESSION = "landario_validate_session_v1"

    /**
     * content://[authority]/tree/{contentId}
     */
    fun treeUri(contentId: String): String =
        "content://${AUTHORITY}/$PATH_TREE/$contentId"

    /**
     * content://[authority]/files/{contentId}/{fileName}
     */
    fun fileUri(contentId: String, fileName: String): String =
        "content://${AUTHORITY}/$PATH_FILES/$contentId/$fileName"

    /**
     * Accepts exactly two path segments whose first is tree: tree/42 gives 42, while tree alone or
     * a deeper path gives null.
     */
    fun parseContentIdFromTreeUri(uri: Uri): String? {
        val segments = uri.pathSegments
        return if (segments.size == 2 && segments[0] == PATH_TREE) segments[1] else null
    }

    /** Returns (contentId, fileName) or null */
    fun parseFileUri(uri: Uri): Pair<String, String>? {
        val segments = uri.pathSegments
        // Needs exactly three segments, the first being files: files/42/en.srt gives (42, en.srt).
        // fileUri() does not encode its parts, so a contentId or name containing a slash yields
        // extra segments and null here.
        return if (segments.size == 3 && segments[0] == PATH_FILES) {
            segments[1] to segments[2]
        } else null
    }
}
