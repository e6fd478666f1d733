/*
 * Holds pagination metadata read from JSON, where no key is required.
 */
package com.landario.hub.data.model

import org.json.JSONObject

data class Pagination(
    val page: Int,
    val pageSize: Int,
    val totalItems: Int,
    val totalPages: Int,
    val hasNext: Boolean,
    val hasPrev: Boolean
) {
    companion object {
        /**
         * Missing keys yield page 1 of size 20 with no items, no pages and no neighbours; hasNext
         * and hasPrev are read as given, not derived from the counts.
         */
        fun fromJson(o: JSONObject) = Pagination(
            page = o.optInt("page", 1),
            pageSize = o.optInt("pageSize", 20),
            totalItems = o.optInt("totalItems", 0),
            totalPages = o.optInt("totalPages", 0),
            hasNext = o.optBoolean("hasNext", false),
            hasPrev = o.optBoolean("hasPrev", false)
        )
    }
}
