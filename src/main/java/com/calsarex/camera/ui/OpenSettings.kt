package com.calsarex.camera.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.calsarex.camera.util.SettingsIntentSpec

/**
 * Opens the first of [specs] (as SettingsIntentTable orders them, most specific first) that this
 * phone has; false when none opens.
 */
internal fun openSettings(context: Context, specs: List<SettingsIntentSpec>): Boolean {
    for (spec in specs) {
        val intent = Intent(spec.action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (spec.packageName != null && spec.className != null) intent.setClassName(spec.packageName, spec.className)
        if (spec.packageData) intent.data = Uri.fromParts("package", context.packageName, null)
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            continue
        } catch (e: SecurityException) {
            // An OEM activity that isn't exported; the generic pages follow.
            Log.w("OpenSettings", "settings page refused (${spec.className})")
        }
    }
    return false
}
