/*
 * Pairs one catalog item with its capability state and an optional reason.
 */
package com.landario.hub.data.model

data class CapabilityAssessment(
    val itemId: String,
    val itemType: String,
    val name: String,
    val state: ItemCapabilityState,
    val reason: String?
)
