package com.calsarex.camera.push

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The rules and the request body of a push-token registration. */
object PushRegistration {
    /** Null and blank tokens are never stored or sent. */
    fun isRegisterable(token: String?): Boolean = !token.isNullOrBlank()

    /** The JSON body of `register-push`: `{"token": "<fcm token>"}`. */
    fun registerBody(fcmToken: String): String = buildJsonObject { put("token", fcmToken) }.toString()
}
