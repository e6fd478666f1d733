/*
 * Lists the kinds of content access failure, with UNKNOWN as the catch-all.
 */
package com.landario.hub.data.repository

enum class ContentAccessFailure { NOT_FOUND, NETWORK_UNAVAILABLE, NO_AUTH, UNKNOWN }
