/*
 * Holds the version, install time, install source and signing certificate hash of an installed
 * package.
 */
package com.landario.hub.data.repository

data class InstalledRelease(
    val releaseId: String,
    val versionName: String,
    val versionCode: Long,
    val installedAt: Long,
    val source: String,
    val signingCertSha256: String
)
