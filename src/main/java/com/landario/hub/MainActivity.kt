/*
 * Hosts the whole Compose UI in one activity. The locale saved through LocalePreference is applied
 * to the base context before the activity starts, so every resource lookup uses it. onCreate then
 * builds a NetworkMonitor, and its online flow switches an OfflineBanner placed above
 * LandaRioHubApp in a top-aligned Column. onDestroy unregisters the monitor, so the monitor lives
 * no longer than the activity.
 */
package com.landario.hub

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landario.hub.data.preferences.AppLocale
import com.landario.hub.data.preferences.LocalePreference
import com.landario.hub.navigation.LandaRioHubApp
import com.landario.hub.ui.components.OfflineBanner
import com.landario.hub.util.NetworkMonitor
import java.util.Locale

class MainActivity : ComponentActivity() {
    /** Network monitor — init onCreate, unregister onDestroy */
    private lateinit var networkMonitor: NetworkMonitor

    /**
     * The override must happen here rather than in onCreate, because the activity resolves its
     * resources from the context passed to super. A non-SYSTEM preference yields a copy of the
     * configuration that carries that language tag.
     */
    override fun attachBaseContext(newBase: Context) {
        // Apply locale override before Activity UI init.
        val pref = LocalePreference.current(newBase)
        super.attachBaseContext(applyLocale(newBase, pref))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        networkMonitor = NetworkMonitor(this)

        setContent {
            // Observe network state reactive
            val isOnline by networkMonitor.isOnline().collectAsStateWithLifecycle()

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // OfflineBanner — hiển thị khi mất mạng
                OfflineBanner(isOffline = !isOnline)
                LandaRioHubApp()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister the network monitor if it was created
        if (::networkMonitor.isInitialized) {
            networkMonitor.unregister()
        }
    }

    private fun applyLocale(base: Context, locale: AppLocale): Context {
        // SYSTEM returns the base context untouched, so the device locale stays in force.
        if (locale == AppLocale.SYSTEM) return base
        val javaLocale = Locale.forLanguageTag(locale.tag)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(javaLocale)
        return base.createConfigurationContext(cfg)
    }
}
