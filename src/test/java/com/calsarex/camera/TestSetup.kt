package com.calsarex.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn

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

/** The backend stand-in serving its seed data before [app] (the activity rule) starts the app. */
fun backendThen(app: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
    }
}).around(app)

/** Waits up to 20 s for [done], running what the app posts to the main thread meanwhile. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
