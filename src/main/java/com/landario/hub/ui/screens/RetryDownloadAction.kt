/*
 * Wraps restarting one release's download as a no-argument callback, calling startDownload with
 * the release and true.
 */
package com.landario.hub.ui.screens

import com.landario.hub.download.DownloadViewModel
import com.landario.hub.download.ReleaseMetadata

private class RetryDownloadAction(
    private val downloadViewModel: DownloadViewModel,
    private val release: ReleaseMetadata
) : () -> Unit {
    override fun invoke() {
        downloadViewModel.startDownload(release, true)
    }
}
