/*
 * Runs a four-page first-run walkthrough, steps 0 to LAST_STEP, with the page number held in
 * saveable state. Page 1 tracks the notification state and page 2 the battery-optimization
 * exemption. Both are read once and then re-read on every resume and after the permission result.
 * Page 3 runs UsbCheck on demand and shows OEM OTG hints. Skip, and Done on the last page, call
 * vm.finishOnboarding.
 */
package com.calsarex.camera.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.ui.theme.Es
import com.calsarex.camera.util.OemHints
import com.calsarex.camera.util.SettingTarget
import com.calsarex.camera.util.SettingsIntentTable

/**
 * Pages are 0 intro, 1 notifications, 2 battery and 3 USB. On page 3 the main button turns into
 * Done.
 */
private const val LAST_STEP = 3

/**
 * The first-run interview, one question a page: notifications, the phone's battery protection,
 * and the USB self-check with where this phone's maker keeps the OTG switch. Skip or Done ends it
 * for good; Help can open it again.
 */
@Composable
fun OnboardingScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lang = currentLang()
    val s = appStrings(lang)

    // Saveable, so rotation keeps the user on the same page.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember is enough for these, since they are re-read from the system on each resume
    // anyway.
    var notifOn by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    var batteryExempt by remember { mutableStateOf(batteryExempt(context)) }
    // Stays null until the check runs, and the USB page shows its intro text until then.
    var usbResult by remember { mutableStateOf<UsbCheckResult?>(null) }
    val oem = remember { OemHints.forManufacturer(Build.MANUFACTURER) }
    // Settings pages are left by the user; what they changed there shows when the app resumes.
    LifecycleResumeEffect(Unit) {
        // Re-reads both flags each time the screen resumes, which is how changes made in a
        // settings page the user left reach this screen.
        notifOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        batteryExempt = batteryExempt(context)
        // Nothing is held between resumes, so there is nothing to release.
        onPauseOrDispose { }
    }
    // The grant flag is ignored and the manager is asked again, so the page reflects whether
    // notifications are really on.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    // Back moves one page back. On page 0 this handler is off and back goes to whoever is below.
    BackHandler(enabled = step > 0) { step -= 1 }

    ScreenColumn(modifier) {
        // Skip ends the walkthrough from any page, the same as Done.
        TitleRow(s.obTitle, s.obSkip, vm::finishOnboarding, Es.textMuted)
        Spacer(Modifier.height(16.dp))

        when (step) {
            0 -> Text(s.obIntro, color = Es.textSecondary, fontSize = 16.sp, lineHeight = 23.sp)
            1 -> CheckPage(s.readyNotifTitle, notifOn, if (notifOn) s.readyNotifOk else s.readyNotifOff, s.obNotifOpenSettings) {
                // From Android 13 notifications need a runtime permission, so the dialog is asked.
                // Below that there is no such permission, so the app's notification settings page
                // opens instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // NEW_TASK is added because context here may not be an Activity.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            // Reuses the notification page's open-settings label. The button opens the maker's
            // AUTOSTART candidates, while the green state still tracks the battery-optimization
            // exemption.
            2 -> CheckPage(s.obBatteryTitle, batteryExempt, if (batteryExempt) s.obBatteryOk else s.obBatteryOff, s.obNotifOpenSettings) {
                openSettings(context, SettingsIntentTable.candidates(Build.MANUFACTURER, SettingTarget.AUTOSTART))
            }
            else -> Column {
                // Copied into a val because the delegated var can't be smart-cast. Both checks
                // below then see the same value.
                val result = usbResult
                // Green only for READY. Any other result shows its own text, and before any run
                // the page shows the intro.
                CheckPage(s.obUsbTitle, result == UsbCheckResult.READY, result?.let { usbResultText(it, s) } ?: s.obUsbIntro, s.obUsbRun) {
                    // Runs the check on the main thread when tapped, passing the view model's
                    // USB-host flag. A new run replaces the old result.
                    usbResult = UsbCheck.run(context, vm.usbHostSupported)
                }
                // Where the OTG switch lives on this maker's phones; some keep OTG on by themselves.
                Spacer(Modifier.height(16.dp))
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(s.obOtgTitle, color = Es.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(if (lang == "te") oem.otgHintTe else oem.otgHint, color = Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
                        // The open-settings button appears only when the maker's hints say there
                        // is an OTG switch to show.
                        if (oem.showOtg) {
                            Spacer(Modifier.height(10.dp))
                            GhostButton(s.obUsbOpenSettings, {
                                openSettings(context, SettingsIntentTable.candidates(Build.MANUFACTURER, SettingTarget.OTG))
                            }, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Advances until LAST_STEP, then finishes. Once finishOnboarding has been called, back
        // can't reach these pages.
        GoldButton(
            if (step < LAST_STEP) s.nextStep else s.doneBtn,
            { if (step < LAST_STEP) step += 1 else vm.finishOnboarding() },
            Modifier.fillMaxWidth(),
        )
    }
}

/** One interview page: the question, its current answer (green when settled) and a way to fix it. */
@Composable
private fun CheckPage(title: String, ok: Boolean, detail: String, action: String, onAction: () -> Unit) {
    Text(title, color = Es.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text(detail, color = if (ok) Es.success else Es.textSecondary, fontSize = 15.sp, lineHeight = 21.sp)
    Spacer(Modifier.height(14.dp))
    GhostButton(action, onAction, Modifier.fillMaxWidth())
}

/**
 * False when the power service is missing or the app isn't exempt.
 */
private fun batteryExempt(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
        ?.isIgnoringBatteryOptimizations(context.packageName) == true

/**
 * The when is exhaustive, so a new UsbCheckResult value won't compile until it gets a text here.
 */
private fun usbResultText(result: UsbCheckResult, s: AppStrings): String = when (result) {
    UsbCheckResult.READY -> s.obUsbResultReady
    UsbCheckResult.NO_HOST_HARDWARE -> s.obUsbResultNoHost
    UsbCheckResult.LIKELY_CHARGE_ONLY_OR_OTG_OFF -> s.obUsbResultChargeOnly
    UsbCheckResult.NOTHING_DETECTED -> s.obUsbResultNothing
    UsbCheckResult.WRONG_CAMERA_MODE -> s.obUsbResultWrongMode
    UsbCheckResult.PERMISSION_DENIED -> s.obUsbResultPermission
    UsbCheckResult.CLAIM_FAILED -> s.obUsbResultClaimFailed
}
