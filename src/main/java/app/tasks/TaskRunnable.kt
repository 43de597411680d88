package app.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import androidx.work.Logger
import androidx.work.impl.background.systemalarm.ConstraintProxy
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver
import java.util.concurrent.CountDownLatch

/** Runnable that performs one of several small jobs, selected by [kind]. */
class TaskRunnable : Runnable {
    @JvmField
    val kind: Int

    @JvmField
    var subject: Any? = null

    @JvmField
    var argument: Any? = null

    @JvmField
    var extra: Any? = null

    constructor() {
        kind = 0
    }

    constructor(subject: Any?, argument: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.argument = argument
        this.extra = extra
    }

    constructor(processor: q1.f_2, task: q1.l_2?, onDeliveryReady: a1.d_2?) {
        kind = 3
        subject = processor
        argument = task
        extra = onDeliveryReady
    }

    /**
     * Each kind reads subject, argument and extra as different types, so the constructor's kind
     * and the field types must match.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // An exception from the call is swallowed, and the completion still runs with a
                // null result.
                var result: Any? = null
                try {
                    result = (subject as TaskCallable).call()
                } catch (e: Exception) {
                    // a failed call is delivered as a null result
                }
                val completion = argument as TaskCompletion
                (extra as Handler).post(ResultRunnable(1, completion, result))
            }
            1 -> {
                val message = argument as r2.a_2
                val intent = message.b
                val messageId = intent.getStringExtra("google.message_id")
                val task: l3.p_2
                // "google.message_id" is preferred, and "message_id" is the fallback. When both
                // are missing or empty, no request is sent.
                if (TextUtils.isEmpty(messageId ?: intent.getStringExtra("message_id"))) {
                    task = q1.t_2.S(null)
                } else {
                    val bundle = Bundle()
                    val idIntent = message.b
                    val id = idIntent.getStringExtra("google.message_id")
                    bundle.putString("google.message_id", id ?: idIntent.getStringExtra("message_id"))
                    val productIntent = message.b
                    var productId: Int? = null
                    // The hasExtra check tells an absent product id apart from a real 0, so the
                    // key is only added when it was sent.
                    if (productIntent.hasExtra("google.product_id")) {
                        productId = productIntent.getIntExtra("google.product_id", 0)
                    }
                    if (productId != null) {
                        bundle.putInt("google.product_id", productId)
                    }
                    val context = subject as Context
                    bundle.putBoolean("supports_message_handled", true)
                    val client = r2.n_2.a(context)
                    // The post-increment returns the old value under the client's lock, so
                    // concurrent callers each get a distinct request id.
                    val requestId = synchronized(client) { client.a++ }
                    task = client.b(r2.m_2(requestId, 2, bundle, 0))
                }
                val latch = extra as CountDownLatch
                // The latch goes to the listener on both branches, including the one that sends no
                // request.
                task.a(r2.h_2.c, l3.l_2(latch))
            }
            2 -> {
                // The finally block always finishes the broadcast's PendingResult, even if
                // updating a proxy throws.
                val pendingResult = extra as BroadcastReceiver.PendingResult
                val context = argument as Context
                val intent = subject as Intent
                try {
                    // A missing extra reads as false.
                    val batteryNotLowEnabled = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false)
                    val batteryChargingEnabled = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false)
                    val storageNotLowEnabled = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false)
                    val networkStateEnabled = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false)
                    Logger.get()
                    ConstraintProxyUpdateReceiver.a
                    z1.j_2.a(context, ConstraintProxy.BatteryNotLowProxy::class.java, batteryNotLowEnabled)
                    z1.j_2.a(context, ConstraintProxy.BatteryChargingProxy::class.java, batteryChargingEnabled)
                    z1.j_2.a(context, ConstraintProxy.StorageNotLowProxy::class.java, storageNotLowEnabled)
                    z1.j_2.a(context, ConstraintProxy.NetworkStateProxy::class.java, networkStateEnabled)
                } finally {
                    pendingResult.finish()
                }
            }
            else -> {
                (subject as q1.f_2).h(argument as q1.l_2?, extra as a1.d_2?)
            }
        }
    }
}
