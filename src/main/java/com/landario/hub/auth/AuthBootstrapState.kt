/*
 * Closed set of three singleton states; a when over them can be exhaustive without an else branch.
 */
package com.landario.hub.auth

sealed class AuthBootstrapState {
    data object OnlineAuthenticated : AuthBootstrapState()

    data object OfflineSaved : AuthBootstrapState()

    data object NeedLogin : AuthBootstrapState()
}
