/*
 * Wraps the content-access endpoints (request, validate and revoke a handle, list and download
 * subtitle files) in suspend functions that run on Dispatchers.IO and return ContentAccessResult
 * instead of throwing. Each public method first reads the session token from SessionStorage and
 * returns NO_AUTH without any network call when none is stored. Otherwise the token is sent as a
 * Bearer header, and status codes and exceptions are turned into ContentAccessFailure values
 * through handleResponse and mapHttpFailure. Every Success built here has fromCache set to false.
 * A companion object lazily builds one shared instance from the application context.
 */
package com.landario.hub.data.repository

import android.content.Context
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ContentAccessApi
import com.landario.hub.data.api.ContentHandleRequestDto
import com.landario.hub.data.api.ContentHandleResponseDto
import com.landario.hub.data.api.SubtitleFilesResponseDto
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.local.SessionStorage
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * Repository for content access handle operations.
 *
 * All operations require a stored session with a session token.
 */
class ContentAccessRepository(
    private val context: Context,
    private val api: ContentAccessApi,
    private val storage: SessionStorage
) {

    /**
     * Request a content access handle by contentId/releaseId.
     */
    suspend fun requestHandle(
        contentId: String,
        releaseId: String,
        scope: String = "content",
        permissions: String = "read",
        ttlMs: Long = 1_800_000
    ): ContentAccessResult<ContentHandleResponseDto> = withContext(Dispatchers.IO) {
        // The session is reloaded on every call, so a token saved or cleared in storage takes
        // effect on the next request without rebuilding the repository.
        val session = storage.loadSession()
        val bearer = session?.sessionToken
        // A missing session and a session with a null token both end here with NO_AUTH.
        if (bearer == null) {
            return@withContext ContentAccessResult.Failure(ContentAccessFailure.NO_AUTH)
        }

        try {
            val request = ContentHandleRequestDto(
                contentId = contentId,
                releaseId = releaseId,
                scope = scope,
                permissions = permissions,
                ttlMs = ttlMs
            )
            // A non-2xx status comes back inside the Response and is mapped by handleResponse; the
            // HttpException branch below maps the same codes if the call throws instead.
            val response = api.requestHandle("Bearer $bearer", request)
            handleResponse(response)
        } catch (_: IOException) {
            // Connection and read failures arrive as IOException and are reported as
            // NETWORK_UNAVAILABLE; the generic Exception catch must stay last or it would take
            // these cases first.
            ContentAccessResult.Failure(ContentAccessFailure.NETWORK_UNAVAILABLE)
        } catch (e: HttpException) {
            mapHttpFailure(e.code())
        } catch (_: Exception) {
            ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
        }
    }

    /**
     * Validate an existing handle with the backend.
     */
    suspend fun validateHandle(
        handleId: String
    ): ContentAccessResult<ContentHandleResponseDto> = withContext(Dispatchers.IO) {
        val session = storage.loadSession()
        val bearer = session?.sessionToken
        if (bearer == null) {
            return@withContext ContentAccessResult.Failure(ContentAccessFailure.NO_AUTH)
        }

        try {
            val response = api.validateHandle("Bearer $bearer", handleId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    // Part of the content URI after "tree/", without the query string
                    val resolvedUri = body.contentUri?.substringAfter("tree/")?.substringBefore("?") ?: ""
                    // The result is rebuilt by position: the given handleId first, the trimmed URI
                    // third, the full contentUri eighth and 0L last, with the remaining strings
                    // left empty. Any other field of the returned body is dropped.
                    ContentAccessResult.Success(ContentHandleResponseDto(
                        handleId,
                        "",
                        resolvedUri,
                        "",
                        "",
                        "",
                        "",
                        body.contentUri ?: "",
                        0L
                    ), false)
                } else {
                    ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
                }
            } else {
                // Only the status code is used here, so a 404 becomes NOT_FOUND.
                mapHttpFailure(response.code())
            }
        } catch (_: IOException) {
            ContentAccessResult.Failure(ContentAccessFailure.NETWORK_UNAVAILABLE)
        } catch (e: HttpException) {
            mapHttpFailure(e.code())
        } catch (_: Exception) {
            ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
        }
    }

    /**
     * Revoke an active handle.
     */
    suspend fun revokeHandle(handleId: String): ContentAccessResult<Unit> {
        return withContext(Dispatchers.IO) {
            val session = storage.loadSession()
            val bearer = session?.sessionToken
            if (bearer == null) {
                return@withContext ContentAccessResult.Failure(ContentAccessFailure.NO_AUTH)
            }

            try {
                val response = api.revokeHandle("Bearer $bearer", handleId)
                if (response.isSuccessful) {
                    // The revoke body is never read; any 2xx status counts as success.
                    ContentAccessResult.Success(Unit, fromCache = false)
                } else {
                    mapHttpFailure(response.code())
                }
            } catch (_: IOException) {
                ContentAccessResult.Failure(ContentAccessFailure.NETWORK_UNAVAILABLE)
            } catch (e: HttpException) {
                mapHttpFailure(e.code())
            } catch (_: Exception) {
                ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
            }
        }
    }

    /**
     * List subtitle files for a media item.
     */
    suspend fun listSubtitleFiles(
        contentId: String,
        handleId: String
    ): ContentAccessResult<SubtitleFilesResponseDto> = withContext(Dispatchers.IO) {
        val session = storage.loadSession()
        val bearer = session?.sessionToken
        if (bearer == null) {
            return@withContext ContentAccessResult.Failure(ContentAccessFailure.NO_AUTH)
        }

        try {
            val response = api.listSubtitleFiles("Bearer $bearer", contentId, handleId)
            handleResponse(response)
        } catch (_: IOException) {
            ContentAccessResult.Failure(ContentAccessFailure.NETWORK_UNAVAILABLE)
        } catch (e: HttpException) {
            mapHttpFailure(e.code())
        } catch (_: Exception) {
            ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
        }
    }

    /**
     * Fetch the bytes of one listed subtitle file with its handle.
     */
    suspend fun downloadSubtitleFile(
        contentId: String,
        fileName: String,
        handleId: String
    ): ContentAccessResult<ByteArray> = withContext(Dispatchers.IO) {
        // This applies the same NO_AUTH rule as the other methods, written as an Elvis early
        // return.
        val bearer = storage.loadSession()?.sessionToken
            ?: return@withContext ContentAccessResult.Failure(ContentAccessFailure.NO_AUTH)

        try {
            // The body is read fully into memory and then closed by use. A Failure is rebuilt
            // rather than returned as is because its type parameter changes from the body type to
            // ByteArray.
            when (val result = handleResponse(api.downloadSubtitleFile("Bearer $bearer", contentId, fileName, handleId))) {
                is ContentAccessResult.Success -> ContentAccessResult.Success(result.data.use { it.bytes() }, fromCache = false)
                is ContentAccessResult.Failure -> ContentAccessResult.Failure(result.failure)
            }
        } catch (_: IOException) {
            ContentAccessResult.Failure(ContentAccessFailure.NETWORK_UNAVAILABLE)
        } catch (e: HttpException) {
            mapHttpFailure(e.code())
        } catch (_: Exception) {
            ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
        }
    }

    // ─── Helpers ───────────────────────────────────────────────────

    private fun <T> handleResponse(response: Response<T>): ContentAccessResult<T> {
        // A 2xx response with no body, such as a 204, becomes UNKNOWN rather than a Success
        // holding null.
        return if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                ContentAccessResult.Success(body, fromCache = false)
            } else {
                ContentAccessResult.Failure(ContentAccessFailure.UNKNOWN)
            }
        } else {
            mapHttpFailure(response.code())
        }
    }

    private fun <T> mapHttpFailure(code: Int): ContentAccessResult<T> {
        // For example, 403 gives NO_AUTH, 503 gives NETWORK_UNAVAILABLE, and 429 or 400 give
        // UNKNOWN. Server errors are therefore shown to callers the same way as lost connectivity.
        val failure = when (code) {
            401, 403 -> ContentAccessFailure.NO_AUTH
            404 -> ContentAccessFailure.NOT_FOUND
            in 500..599 -> ContentAccessFailure.NETWORK_UNAVAILABLE
            else -> ContentAccessFailure.UNKNOWN
        }
        return ContentAccessResult.Failure(failure)
    }

    companion object {
        @Volatile
        private var instance: ContentAccessRepository? = null

        fun getInstance(context: Context): ContentAccessRepository {
            // This uses double-checked locking: the fast path skips the lock once an instance
            // exists, and the second check inside the lock stops two threads from both building
            // one.
            return instance ?: synchronized(this) {
                instance ?: build(context).also { instance = it }
            }
        }

        /** Resets the singleton instance. */
        fun resetInstance() {
            // After a reset, the next getInstance call builds a fresh repository with new storage;
            // references that callers already hold keep the old one.
            synchronized(this) {
                instance = null
            }
        }

        private fun build(context: Context): ContentAccessRepository {
            // Only the application context is kept, so the singleton never holds on to the
            // Activity or other short-lived context that was passed in.
            val app = context.applicationContext
            val storage = SecureSessionStorage(app)
            val api = ApiClient.contentAccessApi
            return ContentAccessRepository(app, api, storage)
        }
    }
}
