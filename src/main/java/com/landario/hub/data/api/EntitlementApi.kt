/*
 * Retrofit suspend endpoints for entitlements: the caller's own grants and grant history, an admin
 * audit listing, and operator grant and revoke calls. Each call sends the Authorization header
 * value exactly as passed, so callers supply the full bearer string. Each returns a raw Response,
 * leaving status and body checks to the caller.
 */
package com.landario.hub.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface EntitlementApi {

    @GET("api/v1/entitlements")
    suspend fun getEntitlements(
        @Header("Authorization") bearer: String
    ): Response<EntitlementsResponse>

    /**
     * Cursor paging: a null before is left out of the query.
     */
    @GET("api/v1/entitlements/audit")
    suspend fun getGrantHistory(
        @Header("Authorization") bearer: String,
        @Query("limit") limit: Int = 20,
        @Query("before") before: String? = null
    ): Response<GrantHistoryResponse>

    /**
     * Offset paging; a null accountId is dropped from the query.
     */
    @GET("api/v1/admin/entitlements/audit")
    suspend fun audit(
        @Header("Authorization") bearer: String,
        @Query("accountId") accountId: String? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Response<AuditResponse>

    @POST("api/v1/operator/entitlements/grant")
    suspend fun grant(
        @Header("Authorization") bearer: String,
        @Body body: GrantRequest
    ): Response<GrantResponse>

    @POST("api/v1/operator/entitlements/revoke")
    suspend fun revoke(
        @Header("Authorization") bearer: String,
        @Body body: RevokeRequest
    ): Response<RevokeResponse>
}
