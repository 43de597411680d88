package com.calsarex.camera.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.R

/**
 * Background drain of pending uploads, run as expedited unique work that only starts
 * once a network connection is available.
 */
class UploadDrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Fails rather than retries, since a different Application type would fail the same way on
        // every attempt.
        val app = applicationContext as? CalsaRexApp ?: run {
            Log.e(TAG, "unexpected Application type")
            return Result.failure()
        }
        // Recovery did not succeed: finish without draining.
        if (!app.container.awaitRecovery()) return Result.success()
        val drainResult = app.container.uploads.drainInBackground()
        // AUTH_REQUIRED ends the work as success, so WorkManager schedules no retry for it; only
        // RETRY does.
        val result = when (drainResult) {
            UploadManager.BackgroundDrainResult.COMPLETE,
            UploadManager.BackgroundDrainResult.AUTH_REQUIRED,
            -> Result.success()
            UploadManager.BackgroundDrainResult.RETRY -> Result.retry()
        }
        // Gets the raw drain result, so AUTH_REQUIRED stays distinct from COMPLETE even though
        // both map to success.
        app.container.uploads.backgroundDrainFinished(drainResult)
        return result
    }

    /**
     * Below Android 12 WorkManager runs an expedited drain as a foreground service, which has to
     * show a notice; without one the drain fails there.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, applicationContext.getString(R.string.upload_drain_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val notice = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setContentTitle(applicationContext.getString(R.string.upload_drain_title))
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setOngoing(true)
            .build()
        return ForegroundInfo(NOTIF_ID, notice)
    }

    companion object {
        private const val TAG = "UploadDrainWorker"
        private const val CHANNEL = "uploads"
        /** Clear of the ids Notifications and CrashReporter use (43-48). */
        private const val NOTIF_ID = 49

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<UploadDrainWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // REPLACE cancels any pending or running drain under the same name, so only the newest
            // request remains.
            workManager(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        private const val UNIQUE_WORK = "calsarex-upload-drain"

        /**
         * Library manifests aren't merged into this app's, so WorkManager's own start-up provider
         * may never run; then the first drain initialises it with the defaults.
         */
        private fun workManager(context: Context): WorkManager = synchronized(this) {
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
            WorkManager.getInstance(context)
        }
    }
}
