/*
 * Pairs one page of items with the pagination data that describes it.
 */
package com.landario.hub.data.model

data class PagedResult<T>(
    val items: List<T>,
    val pagination: Pagination
)
