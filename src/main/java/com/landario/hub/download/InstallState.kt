/*
 * Idle, permission request and installing carry no data; success names the package and failure
 * wraps an InstallError.
 */
package com.landario.hub.download

/**
 * Trạng thái cài đặt APK.
 */
sealed class InstallState {
    object Idle : InstallState()
    object RequestingPermission : InstallState()
    object Installing : InstallState()
    data class Success(val packageName: String) : InstallState()
    data class Failed(val error: InstallError) : InstallState()
}
