/*
 * Reply with an ok flag; challengeId and expiresAt are nullable and default to null when built in
 * code.
 */
package com.landario.hub.data.api

data class ResetRequestResponse(val ok: Boolean, val challengeId: String? = null, val expiresAt: String? = null)
