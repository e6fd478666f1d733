/*
 * Models the outcome of resolving content to a release, parsed from a JSON object by fromJson; the
 * four flags test the result code against the four codes listed beside it.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class ResolveResult(
    val result: String, // "RESOLVED", "AMBIGUOUS", "INCOMPATIBLE", "NOT_AVAILABLE"
    val contentId: String?,
    val releaseId: String?,
    val latestCompatibleReleaseId: String?,
    val errorMessage: String?
) {
    /**
     * A result string other than those four codes leaves all four flags false.
     */
    val isResolved: Boolean get() = result == "RESOLVED"
    val isAmbiguous: Boolean get() = result == "AMBIGUOUS"
    val isIncompatible: Boolean get() = result == "INCOMPATIBLE"
    val isUnavailable: Boolean get() = result == "NOT_AVAILABLE"

    companion object {
        /**
         * A missing "result" key gives "NOT_AVAILABLE", so isUnavailable is true. The three ids
         * become null when their key is absent or JSON null, and a blank or missing errorMessage
         * becomes null.
         */
        fun fromJson(o: JSONObject): ResolveResult = ResolveResult(
            result = o.optString("result", "NOT_AVAILABLE"),
            contentId = if (o.isNull("contentId")) null else o.optString("contentId"),
            releaseId = if (o.isNull("releaseId")) null else o.optString("releaseId"),
            latestCompatibleReleaseId = if (o.isNull("latestCompatibleReleaseId")) null else o.optString("latestCompatibleReleaseId"),
            errorMessage = o.optString("errorMessage", "").takeIf { it.isNotBlank() }
        )
    }
}
