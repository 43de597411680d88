package com.calsarex.camera.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.capture.ShootSessionStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Network state a test sets by hand. */
class TestConnectivity(online: Boolean) : Connectivity {
    override val online = MutableStateFlow(online)
    override var onReconnect: (() -> Unit)? = null
}

/** An upload queue on the test's app-private files, as AppContainer builds it. */
class TestQueue(api: UploadApi, scope: CoroutineScope, online: Boolean) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val network = TestConnectivity(online)
    val spill = SpillStore(context)
    val ledger = UploadLedger(context)
    val uploads = UploadManager(
        api = api, scope = scope, spill = spill, ledger = ledger, network = network,
        shootSessions = ShootSessionStore(context), scheduleDrain = {}, onUsbTetherProven = {},
    )

    init {
        // The app's own queue shares these files and, once recovered, deletes the spills its ledger
        // doesn't know: that is let happen before this queue spills anything.
        runBlocking { (context as CalsaRexApp).container.awaitRecovery() }
    }
}
