/*
 * Install states for an entry; AppItem and GameItem both default to NOT_INSTALLED.
 */
package com.landario.hub.model

enum class InstallStatus {
    NOT_INSTALLED,
    INSTALLED,
    UPDATE_AVAILABLE,
    UNKNOWN_VERSION
}
