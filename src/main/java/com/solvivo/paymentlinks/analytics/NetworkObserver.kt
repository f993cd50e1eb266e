/*
 * Reports connectivity as an Int StateFlow that other code compares with CONNECTED. On
 * construction it registers a NetworkStateCallback for networks that have internet access, are
 * validated and use Wi-Fi, cellular or Ethernet. The callback writes _connectionState, and state
 * follows it with UNKNOWN as its starting value.
 */
package com.solvivo.paymentlinks.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class NetworkObserver(context: Context) {
    /**
     * Left public because NetworkStateCallback writes to it directly.
     */
    val _connectionState = MutableStateFlow(UNKNOWN)
    val state: StateFlow<Int> = _connectionState.stateIn(
        scope = CoroutineScope(SupervisorJob()),
        started = SharingStarted.Lazily,
        initialValue = UNKNOWN
    )

    companion object {
        const val UNKNOWN = 0
        const val CONNECTED = 1
        const val DISCONNECTED = 2
    }

    init {
        val callback = NetworkStateCallback(this)
        val cm = context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager

        // Both capabilities are required, while any one of the listed transports is enough for a
        // network to match.
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        cm.registerNetworkCallback(builder.build(), callback)
    }
}
