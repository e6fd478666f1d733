/*
 * Carries package metadata read from an APK archive; every field is nullable.
 */
package com.landario.hub.data.security

data class ApkInspectionResult(
    val packageName: String?,
    val versionCode: Long?,
    val versionName: String?,
    val minSdkVersion: Int?
)
