package com.landario.hub.data.api

import android.content.Context
import android.content.SharedPreferences

/**
 * Runtime‑redirectable Hub endpoint. The default is fixed in [ApiClient], but
 * the effective base URL can be overridden and persisted via SharedPreferences.
 * No HTTPS↔HTTP switch is applied here.
 */
object HubRuntimeConfig {

    private const val PREFS_NAME = "hub_runtime_config"
    private const val KEY_API_BASE_URL = "api_base_url"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the effective Hub base URL: runtime override if set and not
     * blank, otherwise [ApiClient.DEFAULT_BASE_URL].
     */
    fun getBaseUrl(context: Context): String {
        val override = prefs(context).getString(KEY_API_BASE_URL, null)
        // A blank stored value is treated like no override and falls back to the default.
        if (!override.isNullOrBlank()) {
            return override
        }
        return ApiClient.DEFAULT_BASE_URL
    }

    /**
     * Persists a runtime override. Pass the desired Hub base URL (with or
     * without a trailing slash); a "/" is appended if it is missing.
     * Passing null/blank clears the override back to the built‑in default.
     */
    fun setBaseUrl(context: Context, url: String?) {
        val editor = prefs(context).edit()
        if (url.isNullOrBlank()) {
            editor.remove(KEY_API_BASE_URL)
        } else {
            // Only one slash is appended and whitespace is not trimmed; "v1" is stored as "v1/".
            val withSlash = if (url.endsWith("/")) url else "$url/"
            editor.putString(KEY_API_BASE_URL, withSlash)
        }
        // apply() writes to disk asynchronously; the new value is readable from these preferences
        // at once.
        editor.apply()
    }

    /** Clears the runtime override so the built‑in default applies. */
    fun resetBaseUrl(context: Context) {
        setBaseUrl(context, null)
    }

    /**
     * Resolves an absolute API URL for [path] against the effective base URL.
     * Trailing "/" characters are trimmed from the base and a leading "/" is
     * added to [path] if it is missing; no scheme is inferred or rewritten.
     */
    fun resolveApiUrl(context: Context, path: String): String {
        // All trailing slashes are trimmed, so base "api/" with path "me" or "/me" gives "api/me".
        val base = getBaseUrl(context).trimEnd('/')
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return "$base$cleanPath"
    }

    /** Convenience accessor for the currently effective URL. */
    fun currentEffectiveUrl(context: Context): String = getBaseUrl(context)
}
