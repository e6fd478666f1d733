/*
 * Lists the five capability states an item can take.
 */
package com.landario.hub.data.model

enum class ItemCapabilityState {
    RESOLVED,
    UNSUPPORTED_CAPABILITY,
    INCOMPATIBLE_VERSION,
    UNAVAILABLE,
    CACHED
}
