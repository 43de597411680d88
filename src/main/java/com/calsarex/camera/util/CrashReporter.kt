/*
 * Records a fatal crash to one report file in app storage and surfaces it later. install chains a
 * default uncaught-exception handler that calls persist. persist writes a temporary file, syncs it
 * and renames it over the report, then hands the crash on to the earlier handler. On a later call,
 * notifyIfPresent posts a notice that opens CrashReportActivity. share and discard act on the same
 * file, whose path comes only from reportFile.
 */
package com.calsarex.camera.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.calsarex.camera.R

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

/**
 * Fatal crash capture plus on-device share. The report holds the thread name,
 * device model, SDK level and the stack. The uncaught crash is persisted
 * synchronously before the previously installed process handler runs. The
 * notification is shown only when a later call actually finds a report.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val CHANNEL = "calsarex_crash"
    /**
     * A fixed id means each new notice replaces the previous one instead of stacking.
     */
    private const val NOTIFICATION_ID = 46
    private const val FILE_NAME = "latest-crash.txt"

    // Cap the frame count and bound the cause chain so a self-referential chain
    // can't grow a single crash log without limit.
    private const val MAX_CAUSE_FRAMES = 256
    private const val MAX_CAUSE_DEPTH = 8

    fun install(context: Context) {
        // The application context is captured so the handler keeps no reference to the caller's
        // context.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            persist(app, thread, error)
            // Persisting comes first because the process may end inside the chained handler; with
            // no earlier handler, the process is killed here directly.
            if (previous != null) previous.uncaughtException(thread, error) else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    fun notifyIfPresent(context: Context) {
        val file = reportFile(context)
        if (!file.isFile) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Crash report", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = PendingIntent.getActivity(
            context,
            4,
            Intent(context, CrashReportActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // When the cached value equals "te", the _te title and text strings replace the default
        // ones.
        val te = LangStore.cached == "te"
        val notice = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setContentTitle(context.getString(if (te) R.string.crash_title_te else R.string.crash_title))
            .setContentText(context.getString(if (te) R.string.crash_text_te else R.string.crash_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // A failed post is only logged, and the report stays on disk for the next call.
        runCatching { manager.notify(NOTIFICATION_ID, notice) }
            .onFailure { Log.e(TAG, "crash notification failed", it) }
    }

    fun discard(context: Context) {
        // delete also returns false when the file is already gone, so the warning fires only if
        // the file still exists afterwards.
        if (!reportFile(context).delete() && reportFile(context).exists()) {
            Log.w(TAG, "crash report could not be deleted")
        }
    }

    fun share(context: Context) {
        val file = reportFile(context).takeIf { it.isFile } ?: return
        // The authority is the package name plus ".crash-files" and must match a declared
        // FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.crash-files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content URI without its own access to
            // app storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.crash_share_chooser))
        )
    }

    private fun persist(context: Context, thread: Thread, error: Throwable) {
        val target = reportFile(context)
        // Writing beside the target and then renaming keeps a half-written report from replacing a
        // complete one.
        val temporary = File(target.parentFile, "$FILE_NAME.tmp")
        val failure = runCatching {
            target.parentFile?.mkdirs()
            FileOutputStream(temporary).use { output ->
                val text = PrintWriter(OutputStreamWriter(output, Charsets.UTF_8))
                text.println("CalsaRex Camera crash")
                text.println("thread=${thread.name}")
                text.println("device=${android.os.Build.MANUFACTURER}/${android.os.Build.MODEL}")
                text.println("sdk=${android.os.Build.VERSION.SDK_INT}")
                writeFrames(text, error)
                text.flush()
                // The descriptor is synced so the bytes reach storage before the process is torn
                // down.
                output.fd.sync()
            }
            if (!temporary.renameTo(target)) throw IllegalStateException("crash report atomic rename failed")
        }.exceptionOrNull()
        if (failure != null) {
            Log.e(TAG, "crash report persist failed", failure)
            // Only the leftover temporary file is removed, and any earlier report at the target is
            // kept.
            temporary.delete()
        }
    }

    private fun writeFrames(writer: PrintWriter, error: Throwable?) {
        var current = error
        var depth = 0
        // Only class names and frames are written, not messages. For example, a chain of 10
        // throwables writes the first 8, and a 300-frame trace keeps its first 256 frames.
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            val name = current.javaClass.name
            writer.println(if (depth == 0) name else "Caused by: $name")
            val elements = current.stackTrace
            val limit = if (MAX_CAUSE_FRAMES < elements.size) elements.asList().subList(0, MAX_CAUSE_FRAMES) else elements.asList()
            for (element in limit) writer.println("\tat $element")
            current = current.cause
            depth += 1
        }
    }

    /**
     * This is one fixed path under filesDir/crash-reports, so each persisted crash overwrites the
     * last.
     */
    internal fun reportFile(context: Context): File =
        File(File(context.applicationContext.filesDir, "crash-reports"), FILE_NAME)
}
