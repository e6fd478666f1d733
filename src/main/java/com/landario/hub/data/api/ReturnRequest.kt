/*
 * Request body holding only the comment that returnReview sends with a review.
 */
package com.landario.hub.data.api

data class ReturnRequest(
    val comment: String,
)
