/*
 * Reply carrying an ok flag and the non-null accountId it concerns.
 */
package com.landario.hub.data.api

data class ResetConfirmResponse(val ok: Boolean, val accountId: String)
