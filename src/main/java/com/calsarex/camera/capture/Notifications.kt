/*
 * Builds and posts the app's local notifications on two channels: one for items that need
 * attention and one for reminders. Each post function gets the NotificationManager, registers its
 * channel, takes the text for the cached language, builds the notice with NotificationCompat and
 * hands it to notifySafely, so a failed delivery is only logged. Each kind except reminders has
 * its own fixed id, so posting it again replaces the visible one. Reminder ids come from the event
 * id, so notices for different events can show side by side. Tapping a notice opens MainActivity
 * through a PendingIntent with a request code chosen per kind.
 */
package com.calsarex.camera.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calsarex.camera.MainActivity
import com.calsarex.camera.R
import com.calsarex.camera.ui.appStrings
import com.calsarex.camera.util.LangStore

/** Posting and clearing of the app's local notifications. */
object Notifications {
    private const val TAG = "Notifications"

    /**
     * Channel ids identify the channels in system settings. CHANNEL is shared by the limit,
     * FTP-waiting, needs-manual and session notices.
     */
    private const val CHANNEL = "calsarex_attention"
    private const val REMINDER_CHANNEL = "reminders"
    /**
     * The ids are distinct, so different kinds never overwrite each other. Reposting the same kind
     * updates the existing entry in place.
     */
    private const val NOTIF_ID = 43
    private const val LIMIT_NOTIF_ID = 44
    private const val SESSION_NOTIF_ID = 45
    private const val SESSION_FAILED_NOTIF_ID = 47
    private const val FTP_WAITING_NOTIF_ID = 48
    /** Reminder ids span [base, base + 0xFFFF]. */
    private const val REMINDER_NOTIF_BASE = 0x1004
    /**
     * openEvent sets this extra only when the event id is not blank.
     */
    const val EXTRA_EVENT_ID = "com.calsarex.camera.push.EVENT_ID"

    /**
     * Creating a channel whose id already exists does not create a second one. That makes it safe
     * to call this before every post.
     */
    private fun ensureChannel(nm: NotificationManager) {
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Needs attention", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Photos that couldn't be uploaded automatically"
            }
        )
    }

    private fun ensureReminderChannel(nm: NotificationManager) {
        nm.createNotificationChannel(
            NotificationChannel(REMINDER_CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminders to upload when guests are waiting for their photos"
            },
        )
    }

    /**
     * Catches any exception from notify, so the caller carries on whether or not the notice was
     * shown.
     */
    private fun notifySafely(nm: NotificationManager, id: Int, notification: Notification) {
        runCatching { nm.notify(id, notification) }.onFailure {
            // Delivery failures are logged, not thrown.
            Log.w(TAG, "notification delivery failed", it)
        }
    }

    /**
     * The intents differ only by request code. A distinct reqCode keeps each kind's PendingIntent
     * separate, and FLAG_UPDATE_CURRENT refreshes an existing match instead of making a new one.
     */
    private fun openApp(ctx: Context, reqCode: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
        return PendingIntent.getActivity(
            ctx,
            reqCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Opens MainActivity with [eventId] carried in [EXTRA_EVENT_ID] when it is not blank. */
    private fun openEvent(ctx: Context, reqCode: Int, eventId: String?): PendingIntent {
        // SINGLE_TOP sends the intent to a MainActivity already on top instead of stacking a new
        // instance.
        val intent = Intent(ctx, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // With a null or blank id, no extra is added, and the intent opens the app like openApp
        // does.
        if (!eventId.isNullOrBlank()) intent.putExtra(EXTRA_EVENT_ID, eventId)
        return PendingIntent.getActivity(
            ctx, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun clearCaptureLimited(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancel failures are logged, not thrown, the same way notifySafely handles delivery.
        runCatching { nm.cancel(LIMIT_NOTIF_ID) }.onFailure {
            Log.w(TAG, "capture-limit notification cancellation failed", it)
        }
    }

    fun postCaptureLimited(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)
        // Text is fixed when the notice is posted. A later language change does not alter a notice
        // already shown.
        val t = appStrings(LangStore.cached)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(t.notifLimitTitle)
            .setContentText(t.notifLimitText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(t.notifLimitText))
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 2))
            .build()
        notifySafely(nm, LIMIT_NOTIF_ID, n)
    }

    /** Posts the FTP-waiting notice. */
    fun postFtpWaiting(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)
        val t = appStrings(LangStore.cached)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(t.notifFtpWaitingTitle)
            .setContentText(t.notifFtpWaitingText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(t.notifFtpWaitingText))
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 6))
            .build()
        notifySafely(nm, FTP_WAITING_NOTIF_ID, n)
    }

    /**
     * Post/update the "needs manual upload" notification, or clear it when [count]
     * is 0 or less. One notification covers the whole batch.
     */
    fun postNeedsManual(context: Context, count: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A count of 0 or less cancels the notice and returns before creating a channel or
        // building anything.
        if (count <= 0) { nm.cancel(NOTIF_ID); return }
        ensureChannel(nm)
        val t = appStrings(LangStore.cached)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(t.notifNeedsManualTitle(count))
            .setContentText(t.notifNeedsManualText)
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 1))
            .build()
        notifySafely(nm, NOTIF_ID, n)
    }

    /** Posts a reminder notification. Tapping opens the app (onto [eventId] when known)
     *  and the entry auto-dismisses. Blank title/body are left out. */
    fun postReminder(context: Context, title: String?, body: String?, eventId: String?) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureReminderChannel(nm)
        // Keeps the low 16 bits of the event id's hash and adds them to the base. For example, "a"
        // hashes to 97, giving 0x1004 + 97 = 4197, and a null id gives 0x1004. Events whose hashes
        // share the low 16 bits reuse one id, so the later notice replaces the earlier one.
        val notifId = REMINDER_NOTIF_BASE + ((eventId?.hashCode() ?: 0) and 0xFFFF)
        val n = NotificationCompat.Builder(context, REMINDER_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openEvent(context, notifId, eventId))
            .apply {
                // If both title and body are blank, the notice has only the icon and tap action.
                title?.takeIf { it.isNotBlank() }?.let { setContentTitle(it) }
                body?.takeIf { it.isNotBlank() }?.let {
                    setContentText(it)
                    setStyle(NotificationCompat.BigTextStyle().bigText(it))
                }
            }
            .build()
        notifySafely(nm, notifId, n)
    }

    /**
     * Post the session-restored notification; a blank [eventName] falls back to a
     * generic event label.
     */
    fun postSessionRestored(context: Context, eventName: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)
        // Session notifications read string resources directly, using the _te
        // variants when the cached language is "te".
        val te = LangStore.cached == "te"
        // A blank name is replaced by the fallback label, which then fills the title's format
        // argument.
        val ev = if (eventName.isBlank())
            (if (te) R.string.shoot_session_event_fallback_te else R.string.shoot_session_event_fallback)
                .let(context::getString)
        else eventName
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle((if (te) R.string.shoot_session_restored_title_te else R.string.shoot_session_restored_title).let { context.getString(it, ev) })
            .setContentText((if (te) R.string.shoot_session_restored_text_te else R.string.shoot_session_restored_text).let(context::getString))
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 3))
            .build()
        notifySafely(nm, SESSION_NOTIF_ID, n)
    }

    /**
     * Mirrors postSessionRestored without an event name. It has its own id and request code 5, so
     * it can sit beside a restored notice.
     */
    fun postSessionRestoreFailed(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(nm)
        val te = LangStore.cached == "te"   // see postSessionRestored
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle((if (te) R.string.shoot_session_failed_title_te else R.string.shoot_session_failed_title).let(context::getString))
            .setContentText((if (te) R.string.shoot_session_failed_text_te else R.string.shoot_session_failed_text).let(context::getString))
            .setSmallIcon(R.drawable.ic_stat_calsarex)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 5))
            .build()
        notifySafely(nm, SESSION_FAILED_NOTIF_ID, n)
    }
}
