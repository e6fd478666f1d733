/*
 * Package change events keyed by package name; only installs and updates carry a version code.
 */
package com.landario.hub.download

sealed class PackageEvent {
    data class Installed(val packageName: String, val versionCode: Long) : PackageEvent()
    data class Updated(val packageName: String, val versionCode: Long) : PackageEvent()
    data class Uninstalled(val packageName: String) : PackageEvent()
}
