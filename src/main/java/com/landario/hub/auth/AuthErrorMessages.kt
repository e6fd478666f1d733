/*
 * Turns each auth error code into an Android string resource id. Looking up the text is left to
 * the caller's Context, so the active locale chooses the wording.
 */
package com.landario.hub.auth

import androidx.annotation.StringRes
import com.landario.hub.R
import com.landario.hub.data.api.AuthErrorCode

/**
 * Ánh xạ [AuthErrorCode] → resource message.
 */
object AuthErrorMessages {
    /**
     * The when is an expression with no else branch, so it must cover every AuthErrorCode. Adding
     * a code to the enum fails compilation until it gets an arm here.
     */
    @StringRes
    fun resForCode(code: AuthErrorCode): Int =
        when (code) {
            AuthErrorCode.INVALID_EMAIL -> R.string.error_email_invalid
            AuthErrorCode.INVALID_PASSWORD -> R.string.error_password_too_short
            AuthErrorCode.EMAIL_TAKEN -> R.string.error_email_exists
            AuthErrorCode.NOT_VERIFIED -> R.string.error_email_not_verified
            AuthErrorCode.EMAIL_NOT_REGISTERED -> R.string.error_email_not_registered
            AuthErrorCode.OTP_INVALID -> R.string.error_otp_invalid
            AuthErrorCode.OTP_EXPIRED -> R.string.error_otp_expired
            AuthErrorCode.OTP_USED -> R.string.error_otp_used
            AuthErrorCode.OTP_TOO_MANY_ATTEMPTS -> R.string.error_otp_too_many_attempts
            AuthErrorCode.OTP_INVALID_PURPOSE -> R.string.error_otp_invalid_purpose
            AuthErrorCode.RATE_LIMITED -> R.string.error_rate_limited
            AuthErrorCode.NO_TOKEN -> R.string.error_no_token
            AuthErrorCode.INVALID_TOKEN -> R.string.error_invalid_token
            AuthErrorCode.SESSION_REVOKED -> R.string.error_session_revoked
            AuthErrorCode.SESSION_EXPIRED -> R.string.error_session_expired
            // Each of the three SESSION_ codes has its own message, so users can tell revoked,
            // expired and replaced sessions apart.
            AuthErrorCode.SESSION_REPLACED -> R.string.error_session_replaced
            AuthErrorCode.INVALID_CREDENTIALS -> R.string.error_invalid_credentials
            AuthErrorCode.NETWORK_UNAVAILABLE -> R.string.error_network_unavailable
            AuthErrorCode.UNKNOWN -> R.string.error_unknown
        }
}
