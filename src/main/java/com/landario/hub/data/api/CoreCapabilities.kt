package com.landario.hub.data.api

import android.os.Build

/**
 * Provider of runtime core capabilities.
 */
object CoreCapabilities {

    /** ABIs this device supports; falls back to arm64-v8a when unavailable. */
    fun deviceAbis(): Set<String> =
        Build.SUPPORTED_ABIS?.toSet() ?: setOf("arm64-v8a")

    /** Android SDK level this device runs. */
    fun deviceMinSdk(): Int = Build.VERSION.SDK_INT

    /**
     * Full set of capabilities the current Hub runtime provides.
     */
    val known: Set<String> = setOf(
        "translate.manual",
        "translate.auto",
        "translate.btn",
        "translate.auto.vip",
        "ocr.basic",
        "ocr.premium",
        "module.reader",
        "module.donate",
        "tts.premium",
        "tts.subtitle",
        "hubchild.launcher",
        "mvpacks-v1",
        "future.demo",
        "tts",
        "subtitle",
        "accessibility",
        "overlay",
        "hub-integration",
        "hub-launcher",
        "translate",
        "translation",
        "overlay-translate",
        "tap-translate",
        "module-reader",
        "subtitle-display",
        "ocr",
        "vip",
        "vip-feature",
        "premium-tools",
        "auto-translate",
        "google-translate",
        "autotranslate"
    )
}
