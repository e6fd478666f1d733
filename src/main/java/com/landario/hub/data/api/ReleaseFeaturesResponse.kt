/*
 * Lists the features of one release of one app, each as a ReleaseFeatureDto.
 */
package com.landario.hub.data.api

data class ReleaseFeaturesResponse(
    val releaseId: String,
    val appId: String,
    val features: List<ReleaseFeatureDto>,
)
