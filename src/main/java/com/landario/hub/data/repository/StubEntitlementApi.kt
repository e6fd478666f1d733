/*
 * Supplies an in-memory EntitlementApi singleton. Its read calls answer with fixed successful
 * Responses, and its write calls throw UnsupportedOperationException.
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

internal object StubEntitlementApi : EntitlementApi {
    /**
     * All five constructor arguments are passed explicitly: true, false, two nulls and an empty
     * list. Every bearer therefore receives this same body.
     */
    override suspend fun getEntitlements(bearer: String): Response<EntitlementsResponse> =
        Response.success(EntitlementsResponse(true, false, null, null, emptyList()))

    /**
     * Throwing here means the caller must catch the exception, because no Response is produced for
     * it to inspect.
     */
    override suspend fun grant(bearer: String, body: GrantRequest): Response<GrantResponse> =
        throw UnsupportedOperationException("StubEntitlementApi.grant — wire real ApiClient")

    override suspend fun revoke(bearer: String, body: RevokeRequest): Response<RevokeResponse> =
        throw UnsupportedOperationException("StubEntitlementApi.revoke — wire real ApiClient")

    /**
     * All paging arguments are ignored, and the result is always an empty list.
     */
    override suspend fun audit(
        bearer: String,
        accountId: String?,
        limit: Int,
        offset: Int,
    ): Response<AuditResponse> =
        Response.success(AuditResponse(emptyList()))

    override suspend fun getGrantHistory(
        bearer: String,
        limit: Int,
        before: String?,
    ): Response<GrantHistoryResponse> =
        Response.success(GrantHistoryResponse(emptyList(), null))
}
