/*
 * Each matching network is added to the set when it becomes available and removed when it is lost.
 * Both events update the owner's flow. A capability change sets the state from the reporting
 * network's own capabilities only.
 */
package com.solvivo.paymentlinks.analytics

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.update

/**
 * Translates system network callbacks into the owner's CONNECTED or DISCONNECTED state; losing a
 * network disconnects only when no other is left.
 */
internal class NetworkStateCallback(private val owner: NetworkObserver) :
    ConnectivityManager.NetworkCallback() {
    /**
     * Tracks the networks that are up right now, so one network going down does not hide another
     * that is still connected.
     */
    private val networks = mutableSetOf<Network>()

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networks.add(network)
        owner._connectionState.update { NetworkObserver.CONNECTED }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networks.remove(network)
        // With Wi-Fi and cellular both available, losing Wi-Fi leaves cellular in the set, so the
        // state stays CONNECTED.
        if (networks.isEmpty()) owner._connectionState.update { NetworkObserver.DISCONNECTED }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // This ignores the other networks in the set, so one network losing validation sets
        // DISCONNECTED even if another is still up.
        if (
            networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) &&
            networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
        ) {
            owner._connectionState.update { NetworkObserver.CONNECTED }
        } else {
            owner._connectionState.update { NetworkObserver.DISCONNECTED }
        }
    }
}
