/*
 * Carries an optional title and review body for a draft; each defaults to null when left out.
 */
package com.landario.hub.data.api

data class UpdateDraftRequest(
    val title: String? = null,
    val body: ReviewBody? = null,
)
