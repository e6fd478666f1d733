/*
 * Keeps a StateFlow of whether the device has a default network. The flow is seeded from
 * activeNetwork when the object is built, then updated by a default-network callback registered in
 * init. Collectors read it through isOnline; after unregister the value stops changing.
 */
package com.landario.hub.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Online state of the device's default network, from ConnectivityManager callbacks. */
class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Seeding from activeNetwork gives a correct value before the first callback arrives.
     */
    private val online = MutableStateFlow(connectivityManager.activeNetwork != null)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { online.value = true }
        override fun onLost(network: Network) { online.value = false }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    /** True while a default network is available. */
    fun isOnline(): StateFlow<Boolean> = online.asStateFlow()

    /** Stops listening; call once, from onDestroy. */
    fun unregister() = connectivityManager.unregisterNetworkCallback(callback)
}
