package com.calsarex.camera.net

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat

import com.calsarex.camera.Config

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks `GET /api/camera-app-version` on the IO dispatcher. Resolves to [AppUpdateState.Current] /
 * [AppUpdateState.Available] / [AppUpdateState.Unavailable] (fail-open — any fetch/parse failure is
 * swallowed, logged, and never surfaced as an error).
 */
class AppUpdateChecker(private val context: Context) {

    /**
     * Unknown response fields are ignored, so new server fields don't turn a good response into
     * Unavailable.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * These connect and read timeouts bound how long a check can stall before falling back to
     * Unavailable.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Checking)
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    /** The check itself — a single, small GET. */
    suspend fun check() {
        // execute() blocks the calling thread, so the call must stay on the IO dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // Spread the version check across the fleet rather than all cameras checking in at
                // the same instant.
                delay(PollingPolicy.initialSpread(VERSION_CHECK_SPREAD_MS))
                val release: CameraAppVersion = http.newCall(
                    Request.Builder().url(Config.apiBase + "/api/camera-app-version").get().build(),
                ).execute().use { resp ->
                    if (!resp.isSuccessful) throw UploadHttpException(resp.code, "version check failed")
                    json.decodeFromString(CameraAppVersion.serializer(), resp.body?.string().orEmpty())
                }
                val installed = PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(context.packageName, 0),
                )
                _state.value = when {
                    // The minimum is tested first, so below-minimum wins. With minimum 3 and
                    // latest 5, the result is required.
                    installed < release.minimumVersionCode -> AppUpdateState.Available(release, true)
                    installed < release.latestVersionCode -> AppUpdateState.Available(release, false)
                    else -> AppUpdateState.Current
                }
            } catch (ce: CancellationException) {
                // This is the same class kotlinx coroutines use, so a cancelled check propagates
                // rather than becoming Unavailable.
                throw ce
            } catch (t: Throwable) {
                // Only the exception class name is logged.
                Log.w(TAG, "version check unavailable (${t::class.java.simpleName})")
                _state.value = AppUpdateState.Unavailable
            }
        }
    }

    private companion object {
        const val TAG = "AppUpdateChecker"

        /** Maximum random spread before the version check runs. */
        const val VERSION_CHECK_SPREAD_MS = 3_000L
    }
}
