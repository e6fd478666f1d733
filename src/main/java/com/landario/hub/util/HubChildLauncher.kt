/*
 * Starts companion apps by package name, either directly or after obtaining a time-limited read
 * handle for a piece of content from ContentAccessRepository. The content flow runs in order:
 * request the handle, list and download subtitle files, register the handle and the file metadata
 * with an in-process HubSubtitleProvider, then start the child on the main thread with the content
 * URI and read grants. A failed handle request ends the flow with a LaunchFailure passed to
 * onResult, while binding errors are only logged. Both child launch paths prefer an activity in
 * the target package that resolves CHILD_LAUNCH_ACTION, and otherwise fall back to the package's
 * launcher intent.
 */
package com.landario.hub.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.landario.hub.data.api.ContentHandleResponseDto
import com.landario.hub.data.api.SubtitleFilesResponseDto
import com.landario.hub.data.repository.ContentAccessFailure
import com.landario.hub.data.repository.ContentAccessRepository
import com.landario.hub.data.repository.ContentAccessResult
import com.landario.hub.provider.HubSubtitleProvider
import com.landario.hub.provider.HubSubtitleProviderConfig
import com.landario.hub.provider.SubtitleFileMeta
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Launch child Landario apps + content-handle + ContentProvider binding (async). */
object HubChildLauncher {
    private const val TAG = "HubChildLauncher"

    /** Landario-protocol launch action resolved in the child app. */
    const val CHILD_LAUNCH_ACTION = "com.landario.hub.ACTION_LAUNCH_CHILD"

    /**
     * NO_AUTH, CONTENT_NOT_FOUND, NETWORK_UNAVAILABLE and UNKNOWN come from
     * mapContentAccessFailure, NOT_INSTALLED comes from the install pre-check, and LAUNCH_FAILED
     * means no activity could be started.
     */
    enum class LaunchFailure {
        NOT_INSTALLED,
        NO_AUTH,
        CONTENT_NOT_FOUND,
        NETWORK_UNAVAILABLE,
        LAUNCH_FAILED,
        UNKNOWN,
    }

    /**
     * Outcome of launchWithContentUri; Success carries the repository's handle DTO so callers can
     * read its handleId and contentUri.
     */
    sealed class LaunchResult {
        data class Success(val handle: ContentHandleResponseDto) : LaunchResult()
        data class Failure(val reason: LaunchFailure) : LaunchResult()
    }

    /**
     * A package counts as installed when the package manager returns info for it; a blank name
     * returns false without querying.
     */
    fun isInstalled(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Launches via [CHILD_LAUNCH_ACTION] if the child resolves it, else via MAIN/LAUNCHER. */
    fun launch(context: Context, packageName: String): Boolean {
        if (!isInstalled(context, packageName)) return false

        val customIntent = Intent(CHILD_LAUNCH_ACTION).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The custom intent names no package, so resolution may pick an activity from any app that
        // declares the action.
        val resolved = context.packageManager.resolveActivity(customIntent, 0)
        // If nothing resolves, or the best match belongs to another package, the launcher path
        // below is used instead.
        if (resolved?.activityInfo?.packageName == packageName) {
            try {
                context.startActivity(customIntent)
                return true
            } catch (_: Exception) {
                // fall through to MAIN/LAUNCHER
            }
        }

        // Returns false when the package has no launchable activity.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return false
        // NEW_TASK is required because the context may not be an Activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(launchIntent)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openPlayStore(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        // The market: scheme opens a store app if one handles it; otherwise the https page goes to
        // whatever handles web links.
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        return try {
            if (marketIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(marketIntent)
            } else {
                // Fallback: web Play Store
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(webIntent)
            }
            // True only means an activity was started, not that a listing exists for the package.
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Request content-handle from Hub BE, bind handle + file metadata to
     * [HubSubtitleProvider] in-process, then launch child via
     * [CHILD_LAUNCH_ACTION] + contentUri.
     *
     * Fallback to MAIN/LAUNCHER if [CHILD_LAUNCH_ACTION] not resolvable.
     *
     * onResult callback có thể được gọi trên Main thread.
     */
    fun launchWithContentUri(
        context: Context,
        packageName: String,
        contentId: String,
        releaseId: String,
        scope: String = "content",
        coroutineScope: CoroutineScope,
        onResult: (LaunchResult) -> Unit = {},
    ) {
        // This check runs on the caller's thread, so NOT_INSTALLED is reported synchronously,
        // before any coroutine starts.
        if (!isInstalled(context, packageName)) {
            onResult(LaunchResult.Failure(LaunchFailure.NOT_INSTALLED))
            return
        }

        // The repository and provider binding use the application context, but the caller's
        // context is still captured for the final startActivity.
        val appContext = context.applicationContext
        val repo = ContentAccessRepository.getInstance(appContext)

        // onResult for a handle failure runs on this scope's dispatcher, not on Main; if the scope
        // is cancelled, onResult may never be called.
        coroutineScope.launch {
            // 1) requestHandle
            val handleResult = repo.requestHandle(
                contentId = contentId,
                releaseId = releaseId,
                scope = scope,
                permissions = "read",
                ttlMs = 30 * 60 * 1000L,
            )

            val handleDto = when (handleResult) {
                is ContentAccessResult.Failure -> {
                    val reason = mapContentAccessFailure(handleResult.failure)
                    Log.w(TAG, "requestHandle failed: $reason")
                    onResult(LaunchResult.Failure(reason))
                    return@launch
                }
                is ContentAccessResult.Success -> handleResult.data
            }
            Log.i(TAG, "Got handle ${handleDto.handleId} contentUri=${handleDto.contentUri}")

            // 2) binding metadata vào provider in-process
            try {
                // A failed listing is passed through and ignored by bindToProvider; exceptions
                // from listing, downloading or writing are caught, so the child is still launched
                // with a URI that may have nothing bound.
                val filesResult = repo.listSubtitleFiles(contentId, handleDto.handleId)
                bindToProvider(appContext, repo, handleDto, filesResult)
            } catch (t: Exception) {
                Log.w(TAG, "Failed to bind metadata (non-fatal)", t)
            }

            // 3) Launch child
            withContext(Dispatchers.Main) {
                // Both the success and the LAUNCH_FAILED outcome are delivered on the main thread.
                val ok = launchViaContentUri(context, packageName, handleDto)
                if (ok) onResult(LaunchResult.Success(handleDto))
                else onResult(LaunchResult.Failure(LaunchFailure.LAUNCH_FAILED))
            }
        }
    }

    /**
     * Launch using contentUri via [CHILD_LAUNCH_ACTION].
     *
     * Resolution order:
     *   1. Try explicit [CHILD_LAUNCH_ACTION] — child app phải declare filter này
     *      để nhận.
     *   2. Fallback [launch] (MAIN/LAUNCHER) — cho child chưa
     *      có CHILD_LAUNCH_ACTION filter.
     */
    private fun launchViaContentUri(
        context: Context,
        packageName: String,
        handleDto: ContentHandleResponseDto,
    ): Boolean {
        val uri = try {
            Uri.parse(handleDto.contentUri)
        } catch (e: Exception) {
            Log.w(TAG, "Invalid contentUri: ${handleDto.contentUri}", e)
            // The caller turns this false into LAUNCH_FAILED.
            return false
        }

        val intent = Intent(CHILD_LAUNCH_ACTION).apply {
            data = uri
            putExtra("handleId", handleDto.handleId)
            putExtra("contentId", handleDto.contentId)
            // The grant flags give the receiving activity read access to the URI; the prefix flag
            // extends it to paths beneath the URI, and the persistable flag lets the child keep
            // it.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
            // The same URI is placed in clipData, which the platform also covers when it applies
            // the grant flags.
            clipData = ClipData.newRawUri("content", uri)
        }

        val resolved = context.packageManager.resolveActivity(intent, 0)
        // Nếu resolve đã ra child package, start trực tiếp.
        if (resolved?.activityInfo?.packageName == packageName) {
            return try {
                context.startActivity(intent)
                Log.i(TAG, "Launched child $packageName with contentUri=${handleDto.contentUri}")
                true
            } catch (e: Exception) {
                Log.w(TAG, "startActivity failed for $packageName", e)
                false
            }
        }

        // Fallback MAIN/LAUNCHER (child chưa declare CHILD_LAUNCH_ACTION filter)
        Log.w(TAG, "Child $packageName does not resolve CHILD_LAUNCH_ACTION, " +
            "fallback to MAIN/LAUNCHER")
        // The fallback starts the child without the URI, extras or grants, yet returns true on
        // success, so the caller still reports Success.
        return launch(context, packageName)
    }

    /**
     * Register handle + file metadata vào [HubSubtitleProvider] in-process.
     */
    private suspend fun bindToProvider(
        appContext: Context,
        repo: ContentAccessRepository,
        handleDto: ContentHandleResponseDto,
        filesResult: ContentAccessResult<SubtitleFilesResponseDto>,
    ) {
        // A failed listing skips the handle registration as well, not only the files.
        if (filesResult !is ContentAccessResult.Success) return

        // Null means no provider is registered for the authority.
        val client = appContext.contentResolver.acquireContentProviderClient(HubSubtitleProviderConfig.AUTHORITY)
            ?: run {
                Log.w(TAG, "HubSubtitleProvider unavailable - skip binding")
                return
            }

        try {
            // localContentProvider is only available when the provider runs in this process;
            // otherwise, or when it is another class, binding stops.
            val provider = client.localContentProvider as? HubSubtitleProvider
            if (provider == null) {
                Log.w(TAG, "Provider is not HubSubtitleProvider (got ${client.localContentProvider?.javaClass?.simpleName})")
                return
            }

            // expiresAt is parsed as an ISO-8601 instant; if parsing fails, the expiry becomes now
            // plus thirty minutes, matching the requested TTL.
            val expiryMs = try {
                Instant.parse(handleDto.expiresAt).toEpochMilli()
            } catch (_: Exception) {
                System.currentTimeMillis() + 30 * 60 * 1000L
            }
            // The handle is registered before any download, so an exception later leaves it
            // registered without files.
            provider.registerHandle(
                handleId = handleDto.handleId,
                contentId = handleDto.contentId,
                accountId = handleDto.accountId,
                scope = handleDto.scope,
                expiresAtEpochMs = expiryMs,
            )

            // Each listed file is fetched with the handle and saved under the app's files dir,
            // where the provider serves it from. A file that cannot be fetched is left out.
            val dir = File(appContext.filesDir, "subtitles/${handleDto.contentId}").apply { mkdirs() }
            // Files land at subtitles/<contentId>/<fileName>, overwriting same-named files; a
            // failed download drops only that entry, but a write exception aborts the rest,
            // including registerFiles.
            val metas = filesResult.data.files.mapNotNull {
                val bytes = (repo.downloadSubtitleFile(handleDto.contentId, it.fileName, handleDto.handleId)
                    as? ContentAccessResult.Success)?.data ?: return@mapNotNull null
                SubtitleFileMeta(
                    name = it.fileName,
                    sizeBytes = it.sizeBytes,
                    mimeType = it.mimeType,
                    storagePath = File(dir, it.fileName).apply { writeBytes(bytes) }.absolutePath,
                )
            }
            // The list may be empty or shorter than the listing when downloads failed.
            provider.registerFiles(handleDto.contentId, metas)

            Log.i(TAG, "Bound ${metas.size} files for contentId=${handleDto.contentId} handleId=${handleDto.handleId}")
        } finally {
            // Runs on every exit, including the early return for a wrong provider type.
            client.release()
        }
    }

    /**
     * Translates repository failure codes one-to-one into the launcher's enum, renaming NOT_FOUND
     * to CONTENT_NOT_FOUND.
     */
    private fun mapContentAccessFailure(f: ContentAccessFailure): LaunchFailure = when (f) {
        ContentAccessFailure.NO_AUTH -> LaunchFailure.NO_AUTH
        ContentAccessFailure.NOT_FOUND -> LaunchFailure.CONTENT_NOT_FOUND
        ContentAccessFailure.NETWORK_UNAVAILABLE -> LaunchFailure.NETWORK_UNAVAILABLE
        ContentAccessFailure.UNKNOWN -> LaunchFailure.UNKNOWN
    }
}
