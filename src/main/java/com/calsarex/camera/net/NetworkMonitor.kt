package com.calsarex.camera.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live network-availability flow plus a reconnect callback.
 *
 * The system callback handles three signals (network available, capabilities changed, network
 * lost). All three reduce to "is there currently a capable network?", so the callback delegates to
 * [refresh], which re-reads the active network's capabilities and updates [online]. The offline →
 * online transition additionally fires [onReconnect].
 */
class NetworkMonitor(context: Context) : Connectivity {

    private val cm: ConnectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Declared after cm because property initializers run in order and this read needs cm. Seeding
     * here means the first value never counts as a reconnect.
     */
    private val _online = MutableStateFlow(currentlyOnline())
    override val online: StateFlow<Boolean> = _online.asStateFlow()

    /**
     * Fires after an offline → online transition (never on the initial value).
     */
    override var onReconnect: (() -> Unit)? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            refresh()
        override fun onLost(network: Network) = refresh()
    }

    /**
     * Online = the active network has INTERNET and is either validated or not behind a captive
     * portal. The connectivity stack can throw; in that case FAIL OPEN (treat as online) rather
     * than crashing.
     */
    private fun currentlyOnline(): Boolean = try {
        val active = cm.getNetworkCapabilities(cm.activeNetwork)
        // With INTERNET present, an unvalidated network still counts as online unless it reports a
        // captive portal.
        active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            (
                active.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                    !active.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                )
    } catch (t: Throwable) {
        Log.w(TAG, "connectivity read failed — assuming online (fail-open)", t)
        true
    }

    private fun refresh() {
        // Fire the reconnect handler only on the offline→online edge, so repeated callbacks for
        // one transition don't fire it twice.
        val wasOnline = _online.value
        // Reads the active network rather than the callback's argument, so losing a non-active
        // network does not mark the device offline.
        val isOnline = currentlyOnline()
        _online.value = isOnline
        if (!wasOnline && isOnline) {
            // Keep a throwing handler from escaping into the system callback thread.
            runCatching { onReconnect?.invoke() }.onFailure {
                Log.e(TAG, "onReconnect handler threw", it)
            }
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Registration can fail; tolerate it and keep the seeded value.
        runCatching { cm.registerNetworkCallback(request, callback) }
            .onFailure { Log.w(TAG, "registerNetworkCallback failed", it) }
        // Re-reads after registering so a change between construction and registration is not
        // missed; this can fire onReconnect if the network came back meanwhile.
        refresh()
    }

    fun stop() {
        // Unregistering a callback that was never registered throws, for example after a failed
        // registration in start().
        runCatching { cm.unregisterNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "unregisterNetworkCallback failed", it) }
    }

    private companion object { const val TAG = "NetworkMonitor" }
}
