package com.calsarex.camera.push

import com.calsarex.camera.CalsaRexApp
import com.calsarex.camera.capture.Notifications
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM's entry point: hands new tokens to [PushRegistrar] and shows reminders. */
class CalsaRexMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        (application as CalsaRexApp).container.push.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A notification payload's texts win over the data payload's; the event id is data only.
        Notifications.postReminder(
            this,
            message.notification?.title ?: message.data["title"],
            message.notification?.body ?: message.data["body"],
            message.data["event_id"],
        )
    }
}
