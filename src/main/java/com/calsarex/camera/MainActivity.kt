package com.calsarex.camera

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.calsarex.camera.ui.SplashScreen
import com.calsarex.camera.ui.theme.CalsaRexTheme

/**
 * The activity Android starts. An AppCompat activity, so the per-app language follows
 * LangStore on every API level.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CalsaRexTheme { SplashScreen() } }
    }
}
