/*
 * Four outcomes of verifying an install, each carrying only the data its case needs.
 */
package com.landario.hub.download

import android.content.Intent

sealed class InstallVerifyResult {
    object Allowed : InstallVerifyResult()
    data class Rejected(val reason: String) : InstallVerifyResult()
    data class Failure(val failure: InstallFailure, val message: String) : InstallVerifyResult()
    data class Started(val intent: Intent) : InstallVerifyResult()
}
