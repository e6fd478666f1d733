/*
 * Connects screens to the AuthState calls through a single AuthUiState flow. Each action launches
 * a coroutine in viewModelScope, sets isLoading, waits for the matching AuthState call and copies
 * the outcome into the state. An AuthResult.Success sets success to true, and an
 * AuthResult.Failure fills in errorCode, httpStatus, rawBody and url. The success flag and the
 * error fields stay set until clearSuccess or clearError is called.
 */
package com.landario.hub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.auth.AuthState
import com.landario.hub.data.repository.AuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    /**
     * Only this class writes the backing flow. Each update copies the current value, so any field
     * a step does not name keeps its previous value.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Unlike the other actions, there is no success or failure branch here. The returned bootstrap
     * is stored as is, and isLoading goes back to false whatever it holds.
     */
    fun bootstrap() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            val bootstrap = AuthState.bootstrap()
            _state.value = _state.value.copy(isLoading = false, bootstrap = bootstrap)
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Starting an action clears only error. The errorCode, httpStatus, rawBody and url
            // left by an earlier failure stay until clearError runs.
            _state.value = _state.value.copy(isLoading = true, error = null)
            // The email is trimmed before it is sent, but the password is passed exactly as typed.
            when (val r = AuthState.login(email.trim(), password)) {
                is AuthResult.Success -> _state.value = _state.value.copy(isLoading = false, success = true)
                is AuthResult.Failure -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorCode = r.errorCode,
                    httpStatus = r.httpStatus,
                    rawBody = r.rawBody,
                    url = r.url,
                )
            }
        }
    }

    fun register(email: String, password: String, displayName: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // On success, the trimmed email is stored as pendingVerifyEmail, so it remains in the
            // state after this call finishes.
            when (val r = AuthState.register(email.trim(), password, displayName)) {
                is AuthResult.Success -> _state.value = _state.value.copy(
                    isLoading = false, success = true, pendingVerifyEmail = email.trim()
                )
                is AuthResult.Failure -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorCode = r.errorCode,
                    httpStatus = r.httpStatus,
                    rawBody = r.rawBody,
                    url = r.url,
                )
            }
        }
    }

    fun verifyEmail(email: String, code: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            when (val r = AuthState.verifyEmail(email.trim(), code)) {
                is AuthResult.Success -> _state.value = _state.value.copy(isLoading = false, success = true)
                is AuthResult.Failure -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorCode = r.errorCode,
                    httpStatus = r.httpStatus,
                    rawBody = r.rawBody,
                    url = r.url,
                )
            }
        }
    }

    fun resetRequest(email: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // On success, the trimmed address is stored as pendingResetEmail, the same way
            // register stores pendingVerifyEmail.
            when (val r = AuthState.resetRequest(email.trim())) {
                is AuthResult.Success -> _state.value = _state.value.copy(
                    isLoading = false, success = true, pendingResetEmail = email.trim()
                )
                is AuthResult.Failure -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorCode = r.errorCode,
                    httpStatus = r.httpStatus,
                    rawBody = r.rawBody,
                    url = r.url,
                )
            }
        }
    }

    fun resetConfirm(email: String, code: String, newPassword: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            when (val r = AuthState.resetConfirm(email.trim(), code, newPassword)) {
                is AuthResult.Success -> _state.value = _state.value.copy(isLoading = false, success = true)
                is AuthResult.Failure -> _state.value = _state.value.copy(
                    isLoading = false,
                    errorCode = r.errorCode,
                    httpStatus = r.httpStatus,
                    rawBody = r.rawBody,
                    url = r.url,
                )
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Only isLoading changes here. No error fields are cleared before the logout call.
            _state.value = _state.value.copy(isLoading = true)
            AuthState.logout()
            // The whole state is replaced rather than copied. The bootstrap result, pending emails
            // and error details are all dropped, and only success is set to true.
            _state.value = AuthUiState(success = true)
        }
    }

    /**
     * All five failure fields are cleared at once, whereas the start of each action clears only
     * error.
     */
    fun clearError() {
        _state.value = _state.value.copy(
            error = null,
            errorCode = null,
            httpStatus = null,
            rawBody = null,
            url = null,
        )
    }

    /**
     * This is the only method that explicitly sets success to false.
     */
    fun clearSuccess() {
        _state.value = _state.value.copy(success = false, successMessage = null)
    }

    // Resets to the initial state
    fun resetForNewScreen() {
        // A fresh default state also discards the bootstrap result and both pending emails, not
        // just the status flags.
        _state.value = AuthUiState()
    }
}
