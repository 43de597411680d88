package com.calsarex.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.camera.CameraStandIn
import stubs.camera.ShadowCameraUsbConnection
import stubs.camera.ShadowCameraUsbManager
import java.io.File

/**
 * The start command (README): `mvn -q test -Dtest=StartApp`. Starts the backend stand-in,
 * launches MainActivity under Robolectric, waits for the first screen, prints its texts and writes
 * a screenshot to target/screen.png. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCameraUsbManager::class, ShadowCameraUsbConnection::class])
class StartApp {
    val rule = createAndroidComposeRule<MainActivity>()

    // The backend stand-in serves before the app starts, as a real backend would.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = BackendStandIn.ensureStarted()
    }).around(rule)

    @Test
    fun show() {
        // -Dcamera.port / -Dcamera.usb start the camera stand-in (README)
        val camera = CameraStandIn.startFromSystemProperties()
        rule.waitForIdle()
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .toList()
        }
        println("Screen texts: " + texts.joinToString(" | ").ifEmpty { "(none)" })
        val png = File("target/screen.png")
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        camera?.close()
    }
}
