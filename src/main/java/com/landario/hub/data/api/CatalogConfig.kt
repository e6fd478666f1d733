/*
 * Holds catalog constants; the default API base URL is ApiClient's default with api/v1 appended,
 * so it has no trailing slash.
 */
package com.landario.hub.data.api

object CatalogConfig {
    val DEFAULT_API_BASE_URL: String = "${ApiClient.DEFAULT_BASE_URL}api/v1"

    const val PREFS_API_BASE_URL = "api_base_url"

    const val DISCORD_INVITE_URL = "https://discord.gg/example"

    const val LAN_FALLBACK_BASE_URL = "http://192.168.1.10:8080/api/v1"
}
