package com.landario.hub.data.api

/** Error body từ backend. */
data class ApiErrorBody(val error: String, val message: String?)
