package com.landario.hub.data.api

/** Login payload. */
data class LoginRequest(val email: String, val password: String)
