/*
 * Holds an account ID, its state and its verification time, all kept as strings.
 */
package com.landario.hub.data.api

data class VerifyEmailResponse(val accountId: String, val state: String, val verifiedAt: String)
