package com.calsarex.camera.ui

import android.content.Context
import android.content.Intent as AndroidIntent
import android.util.Log
import com.calsarex.camera.ptp.PtpLog

/**
 * Shares the camera log (PtpLog.dump) as plain text through the system share sheet, for
 * support. NEW_TASK because this context need not be an Activity.
 */
internal fun Context.shareDiagnostics() {
    val send = AndroidIntent(AndroidIntent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(AndroidIntent.EXTRA_SUBJECT, "CalsaRex camera log")
        .putExtra(AndroidIntent.EXTRA_TEXT, PtpLog.dump())
    runCatching {
        startActivity(AndroidIntent.createChooser(send, null).addFlags(AndroidIntent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { Log.w("ShareDiagnostics", "no app takes the camera log (${it.javaClass.simpleName})") }
}
