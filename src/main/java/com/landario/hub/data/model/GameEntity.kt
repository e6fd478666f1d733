/*
 * Turns one game record from JSON into an immutable value; apart from the required keys, missing
 * fields default to a published, standalone, free, non-VIP, unfeatured game without a review, at
 * order 0.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class GameEntity(
    val gameId: String,
    val title: String,
    val relationship: String,
    val editions: List<String>,
    val state: String,
    val order: Int,
    val isFree: Boolean = true,
    val isVip: Boolean = false,
    val hasReview: Boolean = false,
    val featured: Boolean = false
) {
    /**
     * When editions is absent the list becomes a single "standard" entry, but an empty array stays
     * an empty list rather than falling back to that default.
     */
    companion object {
        /** gameId and title are required and throw if missing. */
        fun fromJson(o: JSONObject) = GameEntity(
            gameId = o.getString("gameId"),
            title = o.getString("title"),
            relationship = o.optString("relationship", "standalone"),
            editions = o.optJSONArray("editions")
                ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                ?: listOf("standard"),
            state = o.optString("state", "published"),
            order = o.optInt("order", 0),
            isFree = o.optBoolean("isFree", true),
            isVip = o.optBoolean("isVip", false),
            hasReview = o.optBoolean("hasReview", false),
            featured = o.optBoolean("featured", false)
        )
    }
}
