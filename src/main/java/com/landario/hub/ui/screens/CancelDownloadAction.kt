/*
 * Wraps cancelling the download for one release's appId as a no-argument callback that ReleaseItem
 * remembers and passes on.
 */
package com.landario.hub.ui.screens

import com.landario.hub.download.DownloadViewModel
import com.landario.hub.download.ReleaseMetadata

private class CancelDownloadAction(
    private val downloadViewModel: DownloadViewModel,
    private val release: ReleaseMetadata
) : () -> Unit {
    override fun invoke() {
        downloadViewModel.cancelDownload(release.appId)
    }
}
