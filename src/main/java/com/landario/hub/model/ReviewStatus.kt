/*
 * The four states a review can hold; ReviewItem defaults to PUBLISHED.
 */
package com.landario.hub.model

enum class ReviewStatus {
    DRAFT,
    PENDING,
    RETURNED,
    PUBLISHED
}
