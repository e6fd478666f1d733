/*
 * Holds a review's id, the reviewer's account id, and the grant time as a string.
 */
package com.landario.hub.data.api

data class GrantReviewerResponse(
    val reviewId: String,
    val reviewerAccountId: String,
    val grantedAt: String
)
