package com.landario.hub.data.api

/** Password-reset request payload: the account's email. */
data class ResetRequestBody(val email: String)
