/*
 * The three translation states of a review; ReviewItem defaults to NOT_STARTED.
 */
package com.landario.hub.model

enum class TranslationStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED
}
