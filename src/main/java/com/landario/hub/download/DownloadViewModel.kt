/*
 * Runs one app download at a time through authorization check, transfer, and integrity
 * verification, then installs the result as a separate step. The repository does the network and
 * file work, and the install manager handles permission checks and the system installer. Progress
 * is published through two state flows, one for the download and one for the install, which the UI
 * observes. Only the latest download coroutine is kept, so starting or cancelling a download stops
 * the previous one.
 */
package com.landario.hub.download

import android.content.pm.PackageManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for download flow management
 */
class DownloadViewModel(
    private val downloadRepository: DownloadRepository,
    private val installManager: InstallManager
) : ViewModel() {
    
    /**
     * The mutable flows stay private, and callers see read-only views, so only this class changes
     * either state.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()
    
    private val _installState = MutableStateFlow<InstallState>(InstallState.Idle)
    val installState: StateFlow<InstallState> = _installState.asStateFlow()
    
    /**
     * Holds the running download coroutine so that a later start, a cancel, or clearing the view
     * model can stop it.
     */
    private var downloadJob: Job? = null
    
    /**
     * Start download APK
     * 
     * @param release Release metadata
     * @param isLoggedIn Auth status (cần để check authorization)
     */
    fun startDownload(
        release: ReleaseMetadata,
        isLoggedIn: Boolean
    ) {
        // Cancelling before reassigning means two downloads never write to the download state at
        // the same time.
        downloadJob?.cancel()
        
        downloadJob = viewModelScope.launch {
            try {
                // Step 1: Check authorization
                _downloadState.value = DownloadState.CheckingPermissions
                // A Denied result ends the flow with an authorization error. Any other result
                // continues to the transfer.
                val authResult = downloadRepository.checkAuthorization(
                    release.appId,
                    isLoggedIn
                )
                
                if (authResult is AuthorizationResult.Denied) {
                    _downloadState.value = DownloadState.Error(
                        DownloadError.AuthorizationError(authResult.reason)
                    )
                    return@launch
                }
                
                // Step 2: Download APK
                _downloadState.value = DownloadState.Downloading(
                    bytesDownloaded = 0,
                    totalBytes = release.sizeBytes
                )
                
                // Each progress callback replaces the state with a fresh Downloading. The
                // totalBytes value then comes from the repository, not from the release metadata.
                // For example, a release with sizeBytes of 50000000 starts at Downloading(0,
                // 50000000) and then follows the reported counts.
                val downloadResult = downloadRepository.downloadApk(
                    release = release,
                    onProgress = { progress ->
                        _downloadState.value = DownloadState.Downloading(
                            bytesDownloaded = progress.bytesDownloaded,
                            totalBytes = progress.totalBytes
                        )
                    }
                )
                
                downloadResult
                    .onSuccess { apkFile ->
                        // Step 3: Verify integrity
                        _downloadState.value = DownloadState.Verifying()
                        
                        // The device ABI is passed to verification along with the release.
                        val deviceAbi = downloadRepository.getDeviceAbi()
                        val verifyResult = downloadRepository.verifyIntegrity(
                            file = apkFile,
                            release = release,
                            deviceInfo = deviceAbi
                        )
                        
                        // An Invalid result deletes the downloaded file before reporting the
                        // error, so a rejected APK is never offered for install.
                        when (verifyResult) {
                            is IntegrityCheckResult.Valid -> {
                                _downloadState.value = DownloadState.ReadyToInstall(
                                    filePath = apkFile.absolutePath
                                )
                            }
                            is IntegrityCheckResult.Invalid -> {
                                // Delete corrupted file
                                apkFile.delete()
                                _downloadState.value = DownloadState.Error(
                                    DownloadError.IntegrityError(verifyResult.reason)
                                )
                            }
                        }
                    }
                    .onFailure { exception ->
                        val error = when (exception) {
                            is SecurityException -> 
                                DownloadError.AuthorizationError(DenialReason.INSUFFICIENT_STORAGE)
                            else -> 
                                DownloadError.UnknownError(exception.message ?: "Lỗi không xác định")
                        }
                        // Other failures are reported with the exception message, or a fixed text
                        // when the message is null.
                        _downloadState.value = DownloadState.Error(error)
                    }
                
            } catch (e: CancellationException) {
                // Cancelled, reset to idle, unless a newer download has replaced this one
                if (downloadJob === coroutineContext[Job]) _downloadState.value = DownloadState.Idle
            } catch (e: Exception) {
                // Any other exception becomes an UnknownError. Cancellation is caught separately
                // above so that a cancel is not shown as an error.
                _downloadState.value = DownloadState.Error(
                    DownloadError.UnknownError(e.message ?: "Lỗi không xác định")
                )
            }
        }
    }
    
    /**
     * Cancel ongoing download
     */
    fun cancelDownload(appId: String) {
        // The job is cancelled first and the repository is told second. Because downloadJob still
        // points at the cancelled job, its cancellation handler also sets Idle, which matches the
        // value set here.
        downloadJob?.cancel()
        downloadRepository.cancelDownload(appId)
        _downloadState.value = DownloadState.Idle
    }
    
    /**
     * Install APK after download
     */
    fun installApk(apkFilePath: String) {
        // Install coroutines are not tracked in downloadJob, so cancelDownload does not stop them.
        // They end only when viewModelScope is cancelled.
        viewModelScope.launch {
            try {
                _installState.value = InstallState.RequestingPermission
                
                // Check permission
                if (!installManager.hasInstallPermission()) {
                    // When install permission is missing, the flow stops before any file is
                    // touched.
                    _installState.value = InstallState.Failed(InstallError.PermissionDenied)
                    return@launch
                }
                
                _installState.value = InstallState.Installing
                
                val file = File(apkFilePath)
                val result = installManager.installApk(file)
                
                // An error fails at once. Otherwise the system installer has the file, and Installing
                // stays until the system reports its package installed.
                if (result is InstallResult.Error) {
                    _installState.value = InstallState.Failed(result.error)
                } else {
                    // Success carries the value returned by awaitInstalled for the same file.
                    _installState.value = InstallState.Success(installManager.awaitInstalled(file))
                }
                
            } catch (e: Exception) {
                _installState.value = InstallState.Failed(
                    InstallError.UnknownError(e.message ?: "Lỗi cài đặt")
                )
            }
        }
    }
    
    /**
     * Check if update available
     */
    fun checkUpdateAvailable(packageName: String, newVersionCode: Long): Boolean {
        // Delegates the version comparison to the install manager.
        return installManager.needsUpdate(packageName, newVersionCode)
    }
    
    /**
     * Get installed APK state
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getInstalledState(packageName: String): ApkState {
        // NameNotFoundException is declared so Java callers see it. It passes through from the
        // install manager.
        return installManager.getInstalledVersion(packageName)
    }
    
    /**
     * Reset states
     */
    fun resetStates() {
        // This does not cancel downloadJob, so a running download keeps publishing new states
        // after the reset.
        _downloadState.value = DownloadState.Idle
        _installState.value = InstallState.Idle
    }
    
    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled when the view model is cleared. Cancelling the job here as
        // well stops the download explicitly.
        downloadJob?.cancel()
    }
}
