/*
 * Watches the shared network state flow from ConfigManager and, for each CONNECTED value it sees,
 * starts a flush of pending analytics events. The flush starts only when an events URL is set, no
 * send is running and events are queued.
 */
package com.solvivo.paymentlinks.analytics

import android.util.Log

import com.solvivo.paymentlinks.config.ConfigManager

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class NetworkStateObserver {
    private val flow: StateFlow<Int>
        get() = ConfigManager.networkObserver.state

    suspend fun observe() {
        // Only react to CONNECTED (network available)
        flow.filter { it == NetworkObserver.CONNECTED }
            .collectLatest {
                if (ConfigManager.bootLogModel.eventsUrl.isNotEmpty()
                    && !AnalyticHandler.isSending.get()
                    && AnalyticHandler.pendingEvents.isNotEmpty()
                ) {
                    // The send runs in AnalyticHandler's own scope rather than the collector's, so
                    // collectLatest does not cancel it when a newer state arrives.
                    AnalyticHandler.scope.launch {
                        AnalyticHandler.sendPendingEvents()
                    }
                }

                Log.d("AnalyticHandler", "Network available, sending analytics..")
            }
    }
}
