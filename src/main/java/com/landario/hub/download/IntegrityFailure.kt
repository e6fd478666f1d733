/*
 * Lists the kinds of integrity failure that IntegrityCheckResult.Invalid reports.
 */
package com.landario.hub.download

enum class IntegrityFailure {
    SIZE_MISMATCH,
    HASH_MISMATCH,
    PACKAGE_NAME_MISMATCH,
    SIGNATURE_MISMATCH,
    INCOMPATIBLE_MIN_SDK,
    INCOMPATIBLE_ABI,
    CORRUPTED_FILE
}
