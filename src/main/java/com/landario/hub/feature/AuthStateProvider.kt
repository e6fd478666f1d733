package com.landario.hub.feature

import com.landario.hub.auth.AuthState

/**
 * Abstraction over authentication state to allow testing without global singletons.
 */
interface AuthStateProvider {
    val isAuthenticated: Boolean

    class FromSingleton(
        private val authState: AuthState,
    ) : AuthStateProvider {
        /**
         * Reads authState on each access, so later auth changes are reflected.
         */
        override val isAuthenticated: Boolean get() = authState.isAuthenticated
    }
}
