/*
 * Request body pairing an account email with a code and the new password to set.
 */
package com.landario.hub.data.api

data class ResetConfirmBody(
    val email: String,
    val code: String,
    val newPassword: String,
)
