/*
 * Six module states for a game; GameItem defaults to NO_MODULE.
 */
package com.landario.hub.model

enum class ModuleStatus {
    NO_MODULE,
    NOT_OWNED,
    OWNED_NOT_DOWNLOADED,
    READY,
    UPDATE_AVAILABLE,
    INCOMPATIBLE
}
