package com.calsarex.camera

import android.app.Application
import android.util.Log
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.capture.Notifications
import com.calsarex.camera.capture.ShootSessionStore
import com.calsarex.camera.ftp.FtpServer
import com.calsarex.camera.net.ApiClient
import com.calsarex.camera.net.AppUpdateChecker
import com.calsarex.camera.net.NetworkMonitor
import com.calsarex.camera.net.SpillStore
import com.calsarex.camera.net.UploadDrainWorker
import com.calsarex.camera.net.UploadLedger
import com.calsarex.camera.net.UploadManager
import com.calsarex.camera.ptp.CameraBrowser
import com.calsarex.camera.ptp.UsbCameraSource
import com.calsarex.camera.push.PushRegistrar
import com.calsarex.camera.push.PushTokenStore
import com.calsarex.camera.util.LangStore
import com.calsarex.camera.util.SetupPrefs
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Manual DI container for the Application: holds the process-lifetime singletons and
 * their one-time wiring.
 */
class AppContainer(app: Application) {
    /**
     * Declared before scope on purpose: property initializers run top to bottom, so a handler
     * declared later would still be null when scope is built.
     */
    private val appScopeErrors =
        CoroutineExceptionHandler { _, error -> Log.e("AppContainer", "application coroutine failed", error) }

    // SupervisorJob: one failed background task must not cancel unrelated app-lifetime work.
    // The handler logs failures of those tasks.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + appScopeErrors)
    val auth = AuthRepository(app)
    val api = ApiClient(auth)

    /** App update checker; checked once on launch below. */
    val updates = AppUpdateChecker(app)

    val spill = SpillStore(app)
    private val ledger = UploadLedger(app)
    val shootSessions = ShootSessionStore(app)
    val network = NetworkMonitor(app)

    /** Network setup preferences. */
    private val setupPrefs = SetupPrefs(app)

    /** One-shot latch for persisting the auto USB-tether proof. */
    private val usbTetherProvenWritten = AtomicBoolean(false)

    /**
     * Declared after scope, spill, ledger, network and shootSessions because it is built from
     * them. Inside these lambdas `this` is the container, so the callbacks can reach its members.
     */
    val uploads = UploadManager(
        api = api, scope = scope, spill = spill, ledger = ledger, network = network,
        shootSessions = shootSessions,
        // Enqueues a background drain of the upload queue.
        scheduleDrain = { enqueueUploadDrain(app) },
        onUsbTetherProven = { handleUsbTetherProven(this) },
    )
    val push = PushRegistrar(app, api, auth, PushTokenStore(app), scope)
    val usb = UsbCameraSource(app)
    /**
     * These take uploads, so they must stay below it in declaration order.
     */
    val ftp = FtpServer(app, uploads, scope)

    /** Manual "browse camera & grab" flow over the attached USB camera. */
    val browser = CameraBrowser(app, uploads, scope, shootSessions)

    /**
     * Emits on every USB attach. A `SharedFlow` without replay, so each attach is
     * delivered as its own event; when the buffer is full the oldest event is dropped.
     */
    private val _usbAttachEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val usbAttachEvents = _usbAttachEvents.asSharedFlow()

    // Completed with true once cold-start recovery opens the upload queue, false otherwise.
    private val recoveryReady: CompletableDeferred<Boolean> = CompletableDeferred()

    init {
        uploads.start()
        network.start()

        // Check for a newer build once on launch.
        scope.launch { updates.check() }

        // Forward USB attach/detach to the camera browser; attaches are also broadcast
        // on usbAttachEvents.
        usb.watchHotplug(
            onAttached = { handleUsbAttached(this) },
            onDetached = { handleUsbDetached(this) },
        )

        // Recover the durable upload queue off the main thread. `spill.seed()` runs inside
        // the same guarded launch as load()/recover(), so a failure there also completes
        // recoveryReady. Reconcile runs after load()/recover() so it sees the durable ledger.
        scope.launch(Dispatchers.IO) {
            try {
                spill.seed()
                // A quarantined ledger ends recovery early: no session restore, no recover() or
                // reconcile, and awaitRecovery() returns false.
                if (ledger.load() == UploadLedger.LoadStatus.QUARANTINED) {
                    recoveryReady.complete(false)
                    return@launch
                }
                // The ledger is known-good: restore the remembered shoot session before
                // recovering the queue.
                val restored = shootSessions.load()
                uploads.restoreShootSession(restored)
                uploads.recover()
                uploads.reconcileSpill()
                if (restored != null) {
                    // The locale collector below runs in its own coroutine and may not have cached
                    // the stored language yet, so it is loaded here before the notification is
                    // posted.
                    LangStore.cached = LangStore(app).lang.first()
                    // The FTP server is only restarted when the restored session had it enabled.
                    if (restored.ftpEnabled) ftp.start()
                    Notifications.postSessionRestored(app, restored.eventName)
                } else if (ShootSessionStore.recoveredCorruption) {
                    LangStore.cached = LangStore(app).lang.first()
                    Notifications.postSessionRestoreFailed(app)
                }
                // Completes true only after recover(), reconcileSpill() and the restore
                // notifications have all finished.
                recoveryReady.complete(true)
            } catch (e: CancellationException) {
                // The deferred is completed before the cancellation is rethrown, so
                // awaitRecovery() callers get false instead of suspending forever.
                recoveryReady.complete(false)
                throw e
            } catch (e: Throwable) {
                // A failed recovery keeps the upload queue closed.
                Log.e("AppContainer", "durable queue recovery failed", e)
                recoveryReady.complete(false)
            }
        }

        // UI locale: mirror the persisted choice into the cache and the bootstrap copy,
        // and apply it as the application locale.
        scope.launch {
            LangStore(app).lang.collect {
                LangStore.cached = it
                LangStore.rememberBootstrap(app, it)
                LangStore.applyApplicationLocale(it)
            }
        }

        // Post the "needs attention" notification with the current count of uploads
        // that need manual handling.
        scope.launch {
            uploads.needsManual.collect {
                Notifications.postNeedsManual(app, it.size)
            }
        }

        // Register the push token on sign-in and drop it on sign-out.
        scope.launch {
            // Starts false, so a SignedIn state already present at launch still registers the push
            // token.
            var wasSignedIn = false
            auth.state.collect { state ->
                val isSignedIn = state is AuthRepository.AuthState.SignedIn
                if (isSignedIn && !wasSignedIn) push.onSignedIn()
                // Only a move to SignedOut unregisters; a move from SignedIn to any other
                // non-signed-in state leaves the registration in place.
                if (!isSignedIn && wasSignedIn && state is AuthRepository.AuthState.SignedOut) {
                    // Drop the local + backend push-token registration so this device stops
                    // receiving push for the account it just signed out of.
                    push.onSignedOut()
                }
                wasSignedIn = isSignedIn
            }
        }
    }

    /** Suspends until cold-start recovery finishes; true when the upload queue was opened. */
    suspend fun awaitRecovery(): Boolean = recoveryReady.await()

    private companion object {
        private fun enqueueUploadDrain(application: Application) {
            UploadDrainWorker.enqueue(application)
        }

        private fun handleUsbDetached(container: AppContainer) {
            container.browser.onUsbDetached()
        }

        private fun handleUsbAttached(container: AppContainer) {
            container.browser.onUsbAttached()
            // tryEmit never suspends here. With DROP_OLDEST and a buffer of 4 it always succeeds,
            // and with no subscriber and no replay the event is simply lost.
            container._usbAttachEvents.tryEmit(Unit)
        }

        private fun handleUsbTetherProven(container: AppContainer) {
            // The latch is set before the write and never reset, so a failed write is not retried
            // in this process.
            if (container.usbTetherProvenWritten.compareAndSet(false, true)) {
                // Persist once per process via the latch above; a failed write is only logged.
                container.scope.launch {
                    try {
                        container.setupPrefs.setUsbTetherProven()
                    } catch (t: Throwable) {
                        Log.w("AppContainer", "persist USB-tether-proven flag failed", t)
                    }
                }
            }
        }
    }
}
