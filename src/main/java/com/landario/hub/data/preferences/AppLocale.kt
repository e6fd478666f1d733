/*
 * Maps stored language tags to locales, falling back to SYSTEM for null or unknown tags.
 */
package com.landario.hub.data.preferences

enum class AppLocale(val tag: String) {
    SYSTEM("system"),
    VI("vi"),
    EN("en");

    companion object {
        fun fromTag(tag: String?): AppLocale =
            entries.find { it.tag == tag } ?: SYSTEM
    }
}
