/*
 * Declares the authentication endpoints as suspend calls returning Response, so a non-2xx status
 * comes back as a value for the caller to inspect rather than as an exception. Paths are relative
 * and resolve against the base URL ApiClient.authApi was built with.
 */
package com.landario.hub.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {
    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>

    @POST("api/v1/auth/verify-email")
    suspend fun verifyEmail(@Body body: VerifyEmailRequest): Response<VerifyEmailResponse>

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("api/v1/auth/reset/request")
    suspend fun resetRequest(@Body body: ResetRequestBody): Response<ResetRequestResponse>

    @POST("api/v1/auth/reset/confirm")
    suspend fun resetConfirm(@Body body: ResetConfirmBody): Response<ResetConfirmResponse>

    /**
     * The bearer argument is sent verbatim as the Authorization header, so it must already include
     * any scheme prefix.
     */
    @GET("api/v1/auth/me")
    suspend fun me(@Header("Authorization") bearer: String): Response<MeResponse>

    @POST("api/v1/auth/logout")
    suspend fun logout(@Header("Authorization") bearer: String): Response<LogoutResponse>
}
