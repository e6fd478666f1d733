/*
 * Lists a module's minimum OS version, minimum app version code and supported ABIs.
 */
package com.landario.hub.data.api

data class ModuleCompatibilityDto(
    val minOsVersion: String,
    val minAppVersionCode: Int,
    val supportedAbis: List<String>
)
