package com.landario.hub.data.api

/**
 * DTO for a game module entry from the server catalog.
 */
data class GameModuleDto(
    val moduleId: String,
    val title: String,
    val version: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val signingCertSha256: String,
    val entitlement: String,
    val isOwned: Boolean,
    val isHidden: Boolean,
    val isWithdrawn: Boolean,
    val compatibility: ModuleCompatibilityDto,
    val downloadUrl: String,
    val contentHandleRequired: Boolean,
    // Local-only flag
    val isLocal: Boolean = false,
    // Installed version info
    val installedVersionCode: Int? = null,
    val updateAvailable: Boolean = false,
    val latestVersion: String? = null,
    val latestVersionCode: Int? = null,
    // State of this module
    val state: String = "OK"
)
