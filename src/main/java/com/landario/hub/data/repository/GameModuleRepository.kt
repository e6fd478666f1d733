/*
 * Fetches a game's modules and a release's features over the network for a signed-in session,
 * turning each outcome into a GameModuleResult. Each public call loads the stored session on the
 * IO dispatcher and returns NO_AUTH when no token is stored; otherwise it sends the token as a
 * Bearer header. Replies pass through handleResponse, which unwraps a non-null body as a
 * non-cached Success and sends other status codes to mapHttpFailure, while thrown errors are
 * mapped by their type. A companion object keeps one shared instance until resetInstance clears
 * it.
 */
package com.landario.hub.data.repository

import android.content.Context
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.GameModuleApi
import com.landario.hub.data.api.GameModulesResponse
import com.landario.hub.data.api.ReleaseFeaturesResponse
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.local.SessionStorage
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * Repository for game modules and release features.
 *
 * Requires a stored session token and maps network and HTTP errors
 * to [GameModuleFailure] values.
 */
class GameModuleRepository(
    private val context: Context,
    private val api: GameModuleApi,
    private val storage: SessionStorage
) {

    /**
     * Fetches all modules/releases for a game from the network.
     *
     * @param gameId The game ID
     * @param includeHidden Whether to include hidden modules
     * @return GameModuleResult with data or failure reason
     */
    suspend fun getGameModules(
        gameId: String,
        includeHidden: Boolean = false
    ): GameModuleResult<GameModulesResponse> {
        return withContext(Dispatchers.IO) {
            // Check if user is logged in
            val session = storage.loadSession()
            // The null-safe check covers both a missing session and a session without a token;
            // after it, the token is smart-cast to non-null for the header.
            if (session?.sessionToken == null) {
                return@withContext GameModuleResult.Failure(GameModuleFailure.NO_AUTH)
            }

            try {
                val response = api.getGameModules("Bearer ${session.sessionToken}", gameId, includeHidden)
                handleResponse(response)
            } catch (e: IOException) {
                // IOException is caught before the general Exception so connection and read
                // failures report NETWORK_UNAVAILABLE rather than UNKNOWN.
                GameModuleResult.Failure(GameModuleFailure.NETWORK_UNAVAILABLE)
            } catch (e: HttpException) {
                mapHttpFailure(e.code())
            } catch (e: Exception) {
                GameModuleResult.Failure(GameModuleFailure.UNKNOWN)
            }
        }
    }

    /**
     * Fetches all features/artifacts for a release from the network.
     *
     * @param releaseId The release ID
     * @return GameModuleResult with features data or failure reason
     */
    suspend fun getReleaseFeatures(
        releaseId: String
    ): GameModuleResult<ReleaseFeaturesResponse> {
        return withContext(Dispatchers.IO) {
            val session = storage.loadSession()
            if (session?.sessionToken == null) {
                return@withContext GameModuleResult.Failure(GameModuleFailure.NO_AUTH)
            }

            try {
                val response = api.getReleaseFeatures("Bearer ${session.sessionToken}", releaseId)
                handleResponse(response)
            } catch (e: IOException) {
                GameModuleResult.Failure(GameModuleFailure.NETWORK_UNAVAILABLE)
            } catch (e: HttpException) {
                mapHttpFailure(e.code())
            } catch (e: Exception) {
                GameModuleResult.Failure(GameModuleFailure.UNKNOWN)
            }
        }
    }

    private fun <T> handleResponse(response: Response<T>): GameModuleResult<T> {
        return if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                GameModuleResult.Success(body, fromCache = false)
            } else {
                // A successful status with no body, such as 204, is still reported as a failure
                // because Success needs data.
                GameModuleResult.Failure(GameModuleFailure.UNKNOWN)
            }
        } else {
            mapHttpFailure(response.code())
        }
    }

    private fun <T> mapHttpFailure(code: Int): GameModuleResult<T> {
        // Example: 401 or 403 gives NO_AUTH, 503 gives NETWORK_UNAVAILABLE, and 400 or 429 falls
        // through to UNKNOWN.
        val failure = when (code) {
            404 -> GameModuleFailure.NOT_FOUND
            401, 403 -> GameModuleFailure.NO_AUTH
            in 500..599 -> GameModuleFailure.NETWORK_UNAVAILABLE
            else -> GameModuleFailure.UNKNOWN
        }
        return GameModuleResult.Failure(failure)
    }

    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: GameModuleRepository? = null

        fun getInstance(context: Context): GameModuleRepository {
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two repositories.
                instance ?: build(context).also { instance = it }
            }
        }

        fun resetInstance() {
            synchronized(this) {
                // The next getInstance call then builds a new repository with new storage.
                instance = null
            }
        }

        private fun build(context: Context): GameModuleRepository {
            // Only the application context is kept, so the shared instance does not hold on to the
            // caller's context.
            val appContext = context.applicationContext
            val storage = SecureSessionStorage(appContext)
            return GameModuleRepository(
                context = appContext,
                api = ApiClient.gameModuleApi,
                storage = storage
            )
        }
    }
}
