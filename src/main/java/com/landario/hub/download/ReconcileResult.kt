/*
 * Five reconcile outcomes: ExternalUpdate and ExternalInstall carry a version code, while the
 * three object cases carry no data.
 */
package com.landario.hub.download

sealed class ReconcileResult {
    data class ExternalUpdate(val versionCode: Long) : ReconcileResult()
    data class ExternalInstall(val versionCode: Long) : ReconcileResult()
    object WasUninstalled : ReconcileResult()
    object NoChange : ReconcileResult()
    object NotInstalled : ReconcileResult()
}
