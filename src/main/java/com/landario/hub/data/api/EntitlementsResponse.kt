package com.landario.hub.data.api

import com.google.gson.annotations.SerializedName

/** Account entitlements: tier flags and per-module entitlements. */
data class EntitlementsResponse(
    @SerializedName("FREE") val free: Boolean = false,
    @SerializedName("VIP")  val vip:  Boolean = false,
    val vipExpiresAt: String? = null,
    val accountId:    String? = null,
    val modules:      List<ModuleEntitlementDto> = emptyList()
)
