package com.landario.hub.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for game module catalog endpoints.
 *
 * Endpoints:
 * - GET /api/v1/catalog/games/{gameId}/modules — list modules for a game
 * - GET /api/v1/catalog/features?releaseId=... — get features for a release
 */
interface GameModuleApi {

    /**
     * Get the list of modules available for a given game.
     *
     * @param gameId The game identifier.
     * @param includeHidden Whether to include hidden modules (default false).
     * @return GameModulesResponse containing the list of modules.
     */
    @GET("api/v1/catalog/games/{gameId}/modules")
    suspend fun getGameModules(
        @Header("Authorization") bearer: String,
        @Path("gameId") gameId: String,
        @Query("includeHidden") includeHidden: Boolean = false
    ): Response<GameModulesResponse>

    /**
     * Get features for a specific game release.
     *
     * @param releaseId The release identifier.
     * @return ReleaseFeaturesResponse containing feature descriptors.
     */
    @GET("api/v1/catalog/features")
    suspend fun getReleaseFeatures(
        @Header("Authorization") bearer: String,
        @Query("releaseId") releaseId: String
    ): Response<ReleaseFeaturesResponse>
}
