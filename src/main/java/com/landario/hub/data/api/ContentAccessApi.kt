/*
 * Declares the content-access endpoints: a handle is requested, then validated or revoked by its
 * id, and the subtitle calls pass that handle id as a query parameter. Every call sends the
 * caller's Authorization header verbatim. All calls return Response, so failures arrive as status
 * codes for the caller to check.
 */
package com.landario.hub.data.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ContentAccessApi {

    @POST("api/v1/content/request")
    suspend fun requestHandle(
        @Header("Authorization") bearer: String,
        @Body request: ContentHandleRequestDto,
    ): Response<ContentHandleResponseDto>

    @GET("api/v1/content/{handleId}/validate")
    suspend fun validateHandle(
        @Header("Authorization") bearer: String,
        @Path("handleId") handleId: String,
    ): Response<ContentValidateResponseDto>

    /**
     * With Response<Unit> only the status code matters; any body is discarded.
     */
    @POST("api/v1/content/{handleId}/revoke")
    suspend fun revokeHandle(
        @Header("Authorization") bearer: String,
        @Path("handleId") handleId: String,
    ): Response<Unit>

    @GET("api/v1/subtitles/{contentId}/files")
    suspend fun listSubtitleFiles(
        @Header("Authorization") bearer: String,
        @Path("contentId") contentId: String,
        @Query("handleId") handleId: String,
    ): Response<SubtitleFilesResponseDto>

    /**
     * Returns the raw ResponseBody so the file bypasses Gson; the caller must close it. fileName
     * is a path segment that Retrofit URL-encodes, so a slash in it is sent as %2F, not as a path
     * separator.
     */
    @GET("api/v1/subtitles/{contentId}/files/{fileName}")
    suspend fun downloadSubtitleFile(
        @Header("Authorization") bearer: String,
        @Path("contentId") contentId: String,
        @Path("fileName") fileName: String,
        @Query("handleId") handleId: String,
    ): Response<ResponseBody>
}
