/*
 * Keeps one 16-byte random initiator GUID in private shared preferences as 32 lower-case hex
 * digits. It is created on the first load and read back on later loads.
 */
package com.calsarex.camera.ptp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.security.SecureRandom

/** Persists a stable PTP-IP initiator GUID. */
class PtpIpIdentityStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )

    fun loadOrCreate(): ByteArray {
        // A stored value that fails decoding is treated as absent and replaced by a new GUID.
        decode(prefs.getString(KEY_GUID, null))?.let { return it }
        val guid = ByteArray(16).also(SecureRandom()::nextBytes)
        // commit writes synchronously. If it fails, the GUID is still returned but not stored, so
        // the next load makes a different one.
        if (!prefs.edit().putString(KEY_GUID, encode(guid)).commit()) {
            Log.e(TAG, "Could not persist PTP-IP initiator identity")
        }
        return guid
    }

    companion object {
        private const val TAG = "PtpIpIdentity"
        private const val PREFS_NAME = "ptp_ip_identity"
        private const val KEY_GUID = "initiator_guid"

        internal fun encode(bytes: ByteArray): String =
            bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

        /** Parses a 32-digit hex GUID; null when absent or malformed. */
        internal fun decode(value: String?): ByteArray? {
            // Character.digit also accepts upper-case hex, so such values decode even though
            // encode writes lower-case.
            if (value == null || value.length != 32 || value.any { Character.digit(it, 16) < 0 }) return null
            return ByteArray(16) { index ->
                value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }
}
