/*
 * Implements EntitlementApi entirely in memory, with no network call. The read methods wrap fixed
 * bodies in HTTP-success Responses. The write methods throw. As a stateless singleton object, it
 * can be shared freely across callers.
 */
package com.landario.hub.data.repository

import com.landario.hub.data.api.AuditResponse
import com.landario.hub.data.api.EntitlementApi
import com.landario.hub.data.api.EntitlementsResponse
import com.landario.hub.data.api.GrantHistoryResponse
import com.landario.hub.data.api.GrantRequest
import com.landario.hub.data.api.GrantResponse
import com.landario.hub.data.api.RevokeRequest
import com.landario.hub.data.api.RevokeResponse

import retrofit2.Response

/**
 * Stub EntitlementApi. Read endpoints return default or empty responses;
 * grant() and revoke() throw UnsupportedOperationException.
 */
internal object StubAuditApi : EntitlementApi {

    /**
     * Every call gets EntitlementsResponse(true, false), whatever the bearer token is.
     */
    override suspend fun getEntitlements(bearer: String): Response<EntitlementsResponse> =
        Response.success(EntitlementsResponse(true, false))

    /**
     * This throws instead of returning an error Response, so a caller that only checks
     * isSuccessful will see an exception from the suspend call.
     */
    override suspend fun grant(bearer: String, body: GrantRequest): Response<GrantResponse> =
        throw UnsupportedOperationException("StubAuditApi.grant — wire real ApiClient")

    override suspend fun revoke(bearer: String, body: RevokeRequest): Response<RevokeResponse> =
        throw UnsupportedOperationException("StubAuditApi.revoke — wire real ApiClient")

    /**
     * The accountId, limit and offset arguments are ignored, so any page requested comes back
     * empty.
     */
    override suspend fun audit(
        bearer: String,
        accountId: String?,
        limit: Int,
        offset: Int,
    ): Response<AuditResponse> = Response.success(AuditResponse(emptyList()))

    /**
     * This returns no entries and a null second field, whatever limit or before are.
     */
    override suspend fun getGrantHistory(
        bearer: String,
        limit: Int,
        before: String?,
    ): Response<GrantHistoryResponse> =
        Response.success(GrantHistoryResponse(emptyList(), null))
}
