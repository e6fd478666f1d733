/*
 * Persists the chosen app locale as its tag string in private shared preferences, and reads it
 * back through AppLocale.fromTag, so a missing or cleared value reads as SYSTEM.
 */
package com.landario.hub.data.preferences

import android.content.Context
import android.content.SharedPreferences

object LocalePreference {

    private const val PREFS_NAME = "locale_prefs"
    private const val KEY_LOCALE_TAG = "locale_tag"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    fun current(context: Context): AppLocale {
        val tag = prefs(context).getString(KEY_LOCALE_TAG, null)
        return AppLocale.fromTag(tag)
    }

    fun set(context: Context, locale: AppLocale) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // current() call right after set() already sees the new tag.
        prefs(context).edit().putString(KEY_LOCALE_TAG, locale.tag).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_LOCALE_TAG).apply()
    }
}
