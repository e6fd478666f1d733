/*
 * One feature entry of a release; moduleId and reason are nullable, all other fields required.
 */
package com.landario.hub.data.api

data class ReleaseFeatureDto(
    val featureId: String,
    val title: String,
    val requirement: String,
    val tier: String,
    val moduleId: String?,
    val available: Boolean,
    val reason: String?,
)
