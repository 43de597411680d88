package com.calsarex.camera

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.capture.Notifications
import com.calsarex.camera.ui.CaptureScreen
import com.calsarex.camera.ui.EventGalleryScreen
import com.calsarex.camera.ui.EventHomeScreen
import com.calsarex.camera.ui.EventListScreen
import com.calsarex.camera.ui.HelpScreen
import com.calsarex.camera.ui.InstallHelpScreen
import com.calsarex.camera.ui.LocalSelectionScreen
import com.calsarex.camera.ui.LoginScreen
import com.calsarex.camera.ui.OnboardingScreen
import com.calsarex.camera.ui.SplashScreen
import com.calsarex.camera.ui.theme.CalsaRexTheme

/**
 * The activity Android starts. An AppCompat activity, so the per-app language follows
 * LangStore on every API level. It hands the sign-in redirect and a reminder's event to the view
 * model, and shows the screen the view model's state calls for.
 */
class MainActivity : AppCompatActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity (a language switch, a rotation) carries the intent it was started
        // with; its redirect code has been spent already.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { CalsaRexTheme { AppScreens(vm) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        intent.data?.let(vm::onAuthRedirect)
        intent.getStringExtra(Notifications.EXTRA_EVENT_ID)?.let(vm::openEventFromReminder)
    }
}

/** Picks the screen: the first rule that holds wins. */
@Composable
private fun AppScreens(vm: MainViewModel) {
    val context = LocalContext.current
    val onboarding by vm.showOnboarding.collectAsState()
    val auth by vm.auth.state.collectAsState()
    val showHelp by vm.showHelp.collectAsState()
    val showInstallHelp by vm.showInstallHelp.collectAsState()
    val localSelection by vm.localSelection.collectAsState()
    val gallery by vm.eventGallery.collectAsState()
    val selected by vm.selected.collectAsState()
    val stage by vm.stage.collectAsState()

    when {
        onboarding == null || auth is AuthRepository.AuthState.Loading -> SplashScreen()
        auth is AuthRepository.AuthState.SignedOut -> LoginScreen(vm)
        onboarding == true -> OnboardingScreen(vm)
        // Install help opens from help, so it's checked first and closing it returns there.
        showInstallHelp -> {
            BackHandler(onBack = vm::closeInstallHelp)
            InstallHelpScreen(onBack = vm::closeInstallHelp)
        }
        showHelp -> {
            BackHandler(onBack = vm::closeHelp)
            HelpScreen(onBack = vm::closeHelp, onOnboard = vm::openOnboarding, onInstallHelp = vm::openInstallHelp)
        }
        localSelection.visible -> LocalSelectionScreen(
            Modifier,
            localSelection,
            vm::toggleLocalSelection,
            vm::selectAllLocal,
            vm::cancelLocalSelection,
        ) { vm.confirmLocalSelection(context) }
        gallery.visible -> EventGalleryScreen(vm)
        selected == null -> EventListScreen(vm)
        // The capture screen shows the phone upload (send intent PHONE) and the readiness check.
        stage == MainViewModel.EventStage.SENDING -> CaptureScreen(vm)
        else -> EventHomeScreen(vm)
    }
}
