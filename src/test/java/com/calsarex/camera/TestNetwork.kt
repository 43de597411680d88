package com.calsarex.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Sets whether the phone's active network reaches the internet, as the system tells the app's
 * callbacks. Robolectric's default network has no INTERNET capability; a phone on Wi-Fi has it.
 */
fun setOnline(context: Context, online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val net = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
}
