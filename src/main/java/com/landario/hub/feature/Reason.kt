package com.landario.hub.feature

/**
 * Lý do feature bị khóa.
 */
enum class Reason {
    /**
     * Takes precedence: a gate needing auth and VIP reports only this.
     */
    NEEDS_AUTH,
    NEEDS_VIP,
    NEEDS_MODULE,
}
