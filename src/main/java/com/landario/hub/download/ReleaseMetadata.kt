/*
 * Holds one release's catalog data: identity, version, size, file and signing-cert hashes, device
 * requirements, download URL and policy.
 */
package com.landario.hub.download

/**
 * Only changelog may be omitted; it defaults to null.
 */
data class ReleaseMetadata(
    val releaseId: String,
    val appId: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val sha256Hash: String,
    val signingCertSha256: String,
    val minSdkVersion: Int,
    val supportedAbis: List<String>,
    val downloadUrl: String,
    val downloadPolicy: DownloadPolicy,
    val changelog: String? = null
)
