package com.landario.hub.ui.viewmodel

import com.landario.hub.auth.AuthBootstrapState
import com.landario.hub.data.api.AuthErrorCode

/** UI state of the account screens, as AuthViewModel writes it. */
data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val bootstrap: AuthBootstrapState? = null,
    val success: Boolean = false,
    val successMessage: String? = null,
    val errorCode: AuthErrorCode? = null,
    val httpStatus: Int? = null,
    val rawBody: String? = null,
    val url: String? = null,
    val pendingVerifyEmail: String? = null,
    val pendingResetEmail: String? = null,
)
