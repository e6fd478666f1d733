/*
 * Pairs an email address with a code to send for email verification.
 */
package com.landario.hub.data.api

data class VerifyEmailRequest(val email: String, val code: String)
