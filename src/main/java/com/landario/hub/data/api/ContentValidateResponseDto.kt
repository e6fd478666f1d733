/*
 * Content validation result; every field except valid is nullable and defaults to null.
 */
package com.landario.hub.data.api

data class ContentValidateResponseDto(
    val valid: Boolean,
    val reason: String? = null,
    val contentUri: String? = null,
    val revokedAt: String? = null
)
