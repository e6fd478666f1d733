/*
 * Lists the three compatibility states an item can take, including UNKNOWN.
 */
package com.landario.hub.data.model

enum class ItemCompatibilityState {
    COMPATIBLE,
    INCOMPATIBLE_VERSION,
    UNKNOWN
}
