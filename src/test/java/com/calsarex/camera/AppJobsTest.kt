package com.calsarex.camera

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.auth.AuthRepository.AuthState
import com.calsarex.camera.capture.CapturedPhoto
import com.calsarex.camera.capture.Notifications
import com.calsarex.camera.net.UploadManager
import com.calsarex.camera.push.CalsaRexMessagingService
import com.calsarex.camera.push.PushTokenStore
import com.calsarex.camera.ui.AppStrings
import com.calsarex.camera.util.LangStore
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** Issue 9's jobs through the app as it joins them: CalsaRexApp's AppContainer and MainViewModel. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The test application; stop cancels its container scope.
     */
    private val app: CalsaRexApp = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel
    private var fake: HttpServer? = null

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() {
        BackendStandIn.ensureStarted()
        // Reset before each test, so checks such as the photo count for evt-wedding see only what
        // this test adds.
        BackendStandIn.reset()
        // DataStore files are kept per process, so one test's session and token would reach the next.
        runBlocking {
            AuthRepository(app).signOut()
            PushTokenStore(app).clear()
        }
        // Robolectric's default network has no INTERNET capability; a phone on Wi-Fi has it.
        setOnline(app, true)
        // A fresh view model per test, made after the stores are cleared, so it restores a
        // signed-out session. The wait below holds until it has.
        vm = MainViewModel(app)
        waitFor("auth restored") { vm.auth.state.value == AuthState.SignedOut }
    }

    @After
    fun stop() {
        // Both scopes are cancelled, so no coroutine of this test keeps running into the next one.
        vm.viewModelScope.cancel()
        app.container.scope.cancel()
        // Also stops the 503 server if a test left it on the port.
        backendUp()
    }

    @Test
    fun passwordSignInWithTheBackendOutOfReachThenTheEventsWithStats() {
        // A blank field and a wrong password are shown on the sign-in screen (ScreensTest).
        backendDown()
        // With nothing listening on the backend's port, password sign-in ends in the generic
        // sign-in error.
        vm.signInWithPassword(EMAIL, PASSWORD)
        assertEquals(AppStrings.EN.errSignInFailed, loginResult())
        backendUp()

        signIn()
        // The ended gala takes no uploads and is not listed; the wedding comes with its stats.
        assertEquals(listOf("evt-wedding"), vm.events.value.events.map { it.id })
        // Stats come back only for the listed event, keyed by its id.
        assertEquals(setOf("evt-wedding"), vm.events.value.stats.keys)
    }

    /**
     * The same loadEvents call must give two different errors. Offline with no backend gives the
     * no-internet error. Online against a 503 answer gives the server-problem error.
     */
    @Test
    fun eventsTellOfflineFromServerErrors() {
        signIn()
        backendDown()
        setOnline(app, false)
        vm.loadEvents()
        eventsError(AppStrings.EN.errNoInternet)
        setOnline(app, true)
        // Binds a bare HttpServer on the port that backendDown freed. It answers every path with
        // 503 and no body, as the -1 length means.
        fake = HttpServer.create(InetSocketAddress("127.0.0.1", BackendStandIn.port), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(503, -1); ex.close() }
            start()
        }
        vm.loadEvents()
        eventsError(AppStrings.EN.errServerProblem)
    }

    @Test
    fun googleSignInRedirectsBackWithACodeOrTheProvidersError() {
        // setup() takes the activity through create, start and resume, so it can start the sign-in
        // tab.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm.signIn(activity)
        waitFor("custom tab") { shadowOf(activity).peekNextStartedActivity() != null }
        val refused = shadowOf(activity).nextStartedActivity.data!!
        vm.onAuthRedirect(redirectFrom("$refused&login_hint=blocked@example.com"))
        waitFor("provider error shown") { vm.loginError.value != null }
        assertEquals(
            "Google sign-in could not return to the app. Sign in with your email and password instead.",
            vm.loginError.value,
        )

        vm.signIn(activity)
        waitFor("custom tab") { shadowOf(activity).peekNextStartedActivity() != null }
        // The second attempt uses the authorize URL unchanged, so its redirect carries a code that
        // signs in.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        vm.onAuthRedirect(redirectFrom(tab.data.toString()))
        waitFor("signed in") { vm.auth.state.value == AuthState.SignedIn(EMAIL) }
        waitFor("events") { vm.events.value.events.isNotEmpty() }
    }

    @Test
    fun signOutKeepsTheQueueForTheNextSignInAndCanDeleteIt() {
        signIn()
        val wedding = vm.events.value.events.single()
        vm.selectEvent(wedding)
        backendDown()
        // With the backend down, the photo is only queued on the phone. Sign-out keeps it, so
        // spill counts one.
        assertEquals(UploadManager.StreamedResult.ACCEPTED, queuePhoto("a.jpg"))
        vm.signOut()
        waitFor("signed out") { vm.auth.state.value == AuthState.SignedOut }
        assertEquals(1, vm.spill.count())

        backendUp()
        signIn()
        // After signing in again, the kept photo uploads to the event on its own.
        waitFor("kept photo landed") { BackendStandIn.photos("evt-wedding").size == 1 }

        vm.selectEvent(wedding)
        backendDown()
        assertEquals(UploadManager.StreamedResult.ACCEPTED, queuePhoto("b.jpg"))
        // This sign-out also deletes the queue: spill empties and nothing stays outstanding for
        // the event.
        vm.signOutAndDeleteLocalQueue()
        waitFor("signed out") { vm.auth.state.value == AuthState.SignedOut }
        waitFor("queue deleted") { vm.spill.count() == 0 }
        assertTrue(runBlocking { vm.uploads.outstandingForEvent("evt-wedding") }.isEmpty())
    }

    @Test
    fun pushTokenFollowsSignInAndAReminderOpensItsEvent() {
        val service = Robolectric.buildService(CalsaRexMessagingService::class.java).create().get()
        // A token that arrives while signed out is only kept locally, as the empty backend list
        // below shows.
        service.onNewToken("fcm-1")
        waitFor("token kept") { runBlocking { PushTokenStore(app).pending() } == "fcm-1" }
        assertTrue(BackendStandIn.pushTokens(EMAIL).isEmpty())
        signIn()
        waitFor("registered on sign-in") { BackendStandIn.pushTokens(EMAIL) == listOf("fcm-1") }
        service.onNewToken("fcm-2")
        waitFor("new token registered") { BackendStandIn.pushTokens(EMAIL) == listOf("fcm-1", "fcm-2") }

        service.onMessageReceived(
            RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("title", "Guests are waiting")
                .addData("body", "Send the ceremony photos")
                .addData("event_id", "evt-wedding")
                .build(),
        )
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The data message posts a notification whose tap intent targets MainActivity and carries
        // the event id.
        val reminder = shadowOf(nm).allNotifications.single { shadowOf(it).contentTitle == "Guests are waiting" }
        val open = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // As MainActivity hands it on.
        vm.openEventFromReminder(open.getStringExtra(Notifications.EXTRA_EVENT_ID)!!)
        assertEquals("evt-wedding", vm.selected.value?.id)

        vm.signOut()
        // Sign-out clears the pending token.
        waitFor("token dropped on sign-out") { runBlocking { PushTokenStore(app).pending() } == null }
    }

    @Test
    fun languageIsKeptAcrossARestart() {
        try {
            // Switched to "te" for this test; the finally block stores "en" again, so later tests
            // start in English.
            setLang("te")
            // A new process: the cache is gone and the app starts again.
            LangStore.cached = "en"
            // onCreate has to load the stored language back into the cache before any screen reads
            // it.
            app.onCreate()
            assertEquals("te", LangStore.cached)
            ActivityScenario.launch(MainActivity::class.java).use {
                // Allows up to 15 seconds for the sign-in screen to show its "te" title.
                compose.waitUntil(15_000) { compose.onAllNodesWithText(AppStrings.TE.signInTitle).fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            setLang("en")
        }
    }

    private fun setLang(code: String) {
        // Written from MainScope while waitFor reads the store back until it returns the code.
        MainScope().launch { LangStore(app).setLang(code) }
        waitFor("language $code stored") { runBlocking { LangStore(app).lang.first() } == code }
    }

    private fun signIn() {
        vm.signInWithPassword(EMAIL, PASSWORD)
        waitFor("signed in") { vm.auth.state.value == AuthState.SignedIn(EMAIL) }
        waitFor("events") { vm.events.value.events.isNotEmpty() }
    }

    private fun loginResult(): String? {
        // Waits for both conditions, so an error set while sign-in is still busy does not end the
        // wait early.
        waitFor("sign-in answer") { !vm.loginBusy.value && vm.loginError.value != null }
        return vm.loginError.value
    }

    /**
     * Waits for the events error to read [expected]. Sign-in starts two loads, and one of them may
     * still be running and answer with its own error first.
     */
    private fun eventsError(expected: String) = waitFor("events error: $expected") { vm.events.value.error == expected }

    /**
     * Submits a small fixed byte array as an FTP photo, passing its length for both size
     * arguments. The returned result tells whether the queue accepted it.
     */
    private fun queuePhoto(name: String) = runBlocking {
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, -1, -39)
        vm.uploads.submitStreamed(
            name, "image/jpeg", CapturedPhoto.Source.FTP, ByteArrayInputStream(jpeg),
            jpeg.size.toLong(), jpeg.size.toLong(), true,
        )
    }

    /** The stand-in's authorize answer: where it sends the browser back to. */
    private fun redirectFrom(authorize: String): Uri {
        val http = URL(authorize).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        return Uri.parse(http.getHeaderField("Location")).also { http.disconnect() }
    }

    /** Nothing listens on the backend's port: the phone reads it as no connection. */
    private fun backendDown() = BackendStandIn.stop()

    private fun backendUp() {
        fake?.stop(0)
        fake = null
        BackendStandIn.ensureStarted()
    }

    private companion object {
        /**
         * Every sign-in in these tests uses this account.
         */
        const val EMAIL = "photographer@example.com"
        const val PASSWORD = "shoot-2024"
    }
}
