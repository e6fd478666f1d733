package com.landario.hub.download

/**
 * Trạng thái hiện tại của một APK trên thiết bị.
 */
data class ApkState(
    val packageName: String,
    val versionCode: Long = 0L,
    val versionName: String = "",
    val isInstalled: Boolean = false,
    val canUpdate: Boolean = false,           // cần update build/version
    val installedSource: InstallSource = InstallSource.UNKNOWN,  // từ store nào
)
