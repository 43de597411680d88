package com.calsarex.camera

import android.app.Application
import com.calsarex.camera.util.CrashReporter
import com.calsarex.camera.util.LangStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CalsaRexApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The cache is primed first so that cached has a value for the launch below.
        LangStore.primeCached(this)
        // Apply the cached locale right away on the main thread.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            LangStore.applyApplicationLocale(LangStore.cached)
        }

        CrashReporter.install(this)
        container = AppContainer(this)

        // Load the stored language, cache it and apply it.
        container.scope.launch {
            // The stored language replaces the cached one and is remembered for the next start.
            val code = LangStore(this@CalsaRexApp).lang.first()
            LangStore.cached = code
            LangStore.rememberBootstrap(this@CalsaRexApp, code)
            LangStore.applyApplicationLocale(code)
            CrashReporter.notifyIfPresent(this@CalsaRexApp)
        }
    }
}
