/*
 * Wraps a single field, the reviewer account id, as a request body.
 */
package com.landario.hub.data.api

data class GrantReviewerRequest(
    val reviewerAccountId: String
)
