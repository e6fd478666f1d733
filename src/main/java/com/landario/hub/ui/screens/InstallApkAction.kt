/*
 * Wraps an install request as a no-argument callback that installs the ready file for the current
 * download state.
 */
package com.landario.hub.ui.screens

import androidx.compose.runtime.State

import com.landario.hub.download.DownloadState
import com.landario.hub.download.DownloadViewModel

private class InstallApkAction(
    private val downloadViewModel: DownloadViewModel,
    private val downloadState: State<DownloadState>
) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so the latest state decides.
        val currentState = downloadState.value
        if (currentState is DownloadState.ReadyToInstall) {
            downloadViewModel.installApk(currentState.filePath)
        }
    }
}
