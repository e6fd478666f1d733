/*
 * Creates a NetworkMonitor on the Robolectric application. It then calls every callback held by
 * the shadow ConnectivityManager directly with the active network, flipping isOnline off and back
 * on. Finally it checks that unregister removes those callbacks.
 */
package com.landario.hub.util

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: the network state follows ConnectivityManager's default-network callbacks. */
@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test
    fun goesOfflineAndBackThenStopsListening() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val monitor = NetworkMonitor(context)
        // Robolectric provides an active default network, which the !! below relies on, so the
        // monitor reads online before any callback runs.
        assertTrue(monitor.isOnline().value)

        val network = cm.activeNetwork!!
        val callbacks = shadowOf(cm).networkCallbacks
        callbacks.forEach { it.onLost(network) }
        assertFalse(monitor.isOnline().value)
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(monitor.isOnline().value)

        monitor.unregister()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
