package com.landario.hub.data.api

import com.google.gson.annotations.SerializedName

/**
 * Registration payload. displayName is optional.
 */
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("displayName") val displayName: String? = null,
)
