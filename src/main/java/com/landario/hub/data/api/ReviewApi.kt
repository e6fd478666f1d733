/*
 * Declares Retrofit suspend endpoints for reviews under api/v1/reviews, each wrapped in Response
 * so callers check status and body themselves. Only getPublicFeed and getPublicDetail send no
 * Authorization header; every other call passes its bearer string as that header unchanged, so it
 * must already carry any scheme prefix. Drafts are made by createDraft and edited by updateDraft,
 * while submit, publish and returnReview each return a StateTransitionResponse.
 */
package com.landario.hub.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ReviewApi {

    /**
     * Defaults ask for page 1 with 20 items; a null appId or gameId is left out of the query.
     */
    @GET("api/v1/reviews/public")
    suspend fun getPublicFeed(
        @Query("appId") appId: String? = null,
        @Query("gameId") gameId: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): Response<PublicFeedResponse>

    @GET("api/v1/reviews/public/{id}")
    suspend fun getPublicDetail(
        @Path("id") reviewId: String,
    ): Response<ReviewDetailResponse>

    @POST("api/v1/reviews")
    suspend fun createDraft(
        @Header("Authorization") bearer: String,
        @Body body: CreateDraftRequest,
    ): Response<CreateDraftResponse>

    /**
     * Same response type as getPublicDetail, read from the non-public path with authorization.
     */
    @GET("api/v1/reviews/{id}")
    suspend fun getPrivateDetail(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
    ): Response<ReviewDetailResponse>

    @PATCH("api/v1/reviews/{id}")
    suspend fun updateDraft(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
        @Body body: UpdateDraftRequest,
    ): Response<UpdateDraftResponse>

    @POST("api/v1/reviews/{id}/submit")
    suspend fun submit(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
    ): Response<StateTransitionResponse>

    @POST("api/v1/reviews/{id}/publish")
    suspend fun publish(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
    ): Response<StateTransitionResponse>

    @POST("api/v1/reviews/{id}/return")
    suspend fun returnReview(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
        @Body body: ReturnRequest,
    ): Response<StateTransitionResponse>

    @POST("api/v1/reviews/{id}/permissions")
    suspend fun grantReviewerPermission(
        @Header("Authorization") bearer: String,
        @Path("id") reviewId: String,
        @Body body: GrantReviewerRequest,
    ): Response<GrantReviewerResponse>
}
