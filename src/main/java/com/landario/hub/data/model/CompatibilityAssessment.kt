/*
 * Holds one item's compatibility result with optional reason text.
 */
package com.landario.hub.data.model

data class CompatibilityAssessment(
    val itemId: String,
    val itemType: String,
    val name: String,
    val state: ItemCompatibilityState,
    val reason: String?
)
