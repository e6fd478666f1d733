/*
 * Describes startup session state: online with a session and me response, a saved session used
 * offline, or no session.
 */
package com.landario.hub.data.repository

import com.landario.hub.data.api.MeResponse
import com.landario.hub.data.local.SessionEnvelope

sealed class BootstrapResult {
    data class AuthenticatedOnline(
        val session: SessionEnvelope,
        val me: MeResponse
    ) : BootstrapResult()

    data class OfflineSavedSession(
        val session: SessionEnvelope
    ) : BootstrapResult()

    data object Unauthenticated : BootstrapResult()
}
