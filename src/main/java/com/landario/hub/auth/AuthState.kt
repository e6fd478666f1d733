/*
 * Holds the signed-in user's identity as Compose snapshot state, so UI reading these fields
 * recomposes when they change, and forwards auth calls to the application's repository. Only
 * bootstrap and login set the fields; logout and an unauthenticated bootstrap reset them through
 * clearLocal. Register, email verification, password reset and me pass repository results straight
 * through without touching state. The repository is looked up on every access, so the application
 * must exist before any call.
 */
package com.landario.hub.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.landario.hub.HubApplication
import com.landario.hub.data.api.LoginResponse
import com.landario.hub.data.api.MeResponse
import com.landario.hub.data.api.RegisterResponse
import com.landario.hub.data.api.ResetConfirmResponse
import com.landario.hub.data.api.ResetRequestResponse
import com.landario.hub.data.repository.AuthRepository
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.data.repository.BootstrapResult

/**
 * Global auth state managed as singleton.
 * Exposes reactive state for UI consumption.
 */
object AuthState {
    /**
     * A getter rather than a stored value, so each call re-reads the repository from the
     * application.
     */
    private val repository: AuthRepository get() = HubApplication.get().authRepository

    var isAuthenticated by mutableStateOf(false)
        private set

    var currentUserEmail by mutableStateOf<String?>(null)
        private set

    var displayName by mutableStateOf<String?>(null)
        private set

    /**
     * Zero together with isAuthenticated false means no session; nonzero values come from the
     * server or the saved session.
     */
    var sessionGeneration by mutableStateOf(0L)
        private set

    /** App bootstrap: check the saved session */
    suspend fun bootstrap(): AuthBootstrapState {
        return when (val result = repository.bootstrap()) {
            is BootstrapResult.AuthenticatedOnline -> {
                isAuthenticated = true
                currentUserEmail = result.session.email
                displayName = result.session.displayName
                // Online, the generation comes from the me response rather than the saved session.
                sessionGeneration = result.me.sessionGeneration
                AuthBootstrapState.OnlineAuthenticated
            }
            is BootstrapResult.OfflineSavedSession -> {
                // Has cached session — the cached user is signed in while offline
                isAuthenticated = true
                currentUserEmail = result.session.email
                displayName = result.session.displayName
                sessionGeneration = result.session.sessionGeneration
                AuthBootstrapState.OfflineSaved
            }
            is BootstrapResult.Unauthenticated -> {
                clearLocal()
                AuthBootstrapState.NeedLogin
            }
        }
    }

    suspend fun login(email: String, password: String): AuthResult<LoginResponse> {
        val result = repository.login(email, password)
        // A failed login leaves whatever state was already set unchanged.
        if (result is AuthResult.Success) {
            isAuthenticated = true
            currentUserEmail = result.data.email
            displayName = result.data.displayName
            sessionGeneration = result.data.sessionGeneration
        }
        return result
    }

    /**
     * Registering does not sign in; state changes only after a later login.
     */
    suspend fun register(email: String, password: String, displayName: String? = null): AuthResult<RegisterResponse> {
        return repository.register(email, password, displayName)
    }

    suspend fun verifyEmail(email: String, code: String): AuthResult<*> {
        return repository.verifyEmail(email, code)
    }

    suspend fun resetRequest(email: String): AuthResult<ResetRequestResponse> {
        return repository.resetRequest(email)
    }

    suspend fun resetConfirm(email: String, code: String, newPassword: String): AuthResult<ResetConfirmResponse> {
        return repository.resetConfirm(email, code, newPassword)
    }

    suspend fun logout() {
        // Local state is cleared only after the repository call returns; if it throws, the fields
        // stay set.
        repository.logout()
        clearLocal()
    }

    suspend fun me(): AuthResult<MeResponse> = repository.me()

    /**
     * Restores the same defaults the fields start with.
     */
    private fun clearLocal() {
        isAuthenticated = false
        currentUserEmail = null
        displayName = null
        sessionGeneration = 0L
    }
}
