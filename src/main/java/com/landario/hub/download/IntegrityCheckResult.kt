/*
 * An integrity check's outcome: Valid carries nothing, and Invalid names the kind of failure.
 */
package com.landario.hub.download

sealed class IntegrityCheckResult {
    object Valid : IntegrityCheckResult()
    data class Invalid(val reason: IntegrityFailure) : IntegrityCheckResult()
}
