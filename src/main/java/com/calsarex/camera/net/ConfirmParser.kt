package com.calsarex.camera.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Presigned-confirm reply parser and retry classification.
 *
 * A 200 means ACCEPTED only if the body confirms THIS photoId: either `photoId` echoes the
 * requested id and `queued` is true, or the id appears in the `photoIds` array.
 * Any other 200 body is [ConfirmParse.Unparseable] (fail-closed, never Accepted).
 *
 * Status vocabulary:
 *  - 503 → [ConfirmParse.RetryLater].
 *  - 422 object_missing / expired / unreserved → [ConfirmParse.Redrive].
 *  - 422 with any other code → [ConfirmParse.Terminal].
 *
 * Presign-request refusals use their own codes (file_too_large / unsupported_file_type /
 * content_type_mismatch / invalid_file), read via [extractErrorCode] and rendered via
 * [presignRefusalMessage].
 */
internal object ConfirmParser {
    const val REDRIVE_MAX = 3

    val REDRIVE_CODES = setOf("object_missing", "expired", "unreserved")
    val TERMINAL_CODES = setOf("too_large", "invalid", "limit_exceeded", "event_unavailable")

    // Error codes a presign request may be refused with.
    val PRESIGN_REFUSAL_CODES =
        setOf("file_too_large", "unsupported_file_type", "content_type_mismatch", "invalid_file")

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Takes the first "code" string anywhere in the body, nested or not; a code with uppercase
     * letters or other characters yields null.
     */
    private val ERROR_CODE = Regex("""\"code\"\s*:\s*\"([a-z0-9_-]+)\"""")

    fun extractErrorCode(body: String): String? = ERROR_CODE.find(body)?.groupValues?.getOrNull(1)

    /**
     * Classify a parsed HTTP result. [retryAfterMs] is passed through for the 503 case.
     */
    fun fromHttp(status: Int, body: String, expectedPhotoId: String, retryAfterMs: Long? = null): ConfirmParse =
        when (status) {
            200 -> parse200(body, expectedPhotoId)
            503 -> ConfirmParse.RetryLater(retryAfterMs)
            422 -> {
                // A 422 without a readable code becomes "invalid", which is not a redrive code, so
                // it ends up Terminal.
                val code = extractErrorCode(body) ?: "invalid"
                if (code in REDRIVE_CODES) ConfirmParse.Redrive(code) else ConfirmParse.Terminal(code)
            }
            else -> ConfirmParse.Other(status, extractErrorCode(body))
        }

    /** 200 trust check (fail-closed). */
    fun parse200(body: String, expectedPhotoId: String): ConfirmParse {
        // Without this, a body echoing an empty photoId could match a blank expected id.
        if (expectedPhotoId.isBlank()) return ConfirmParse.Unparseable("missing expected photoId")
        // A body that fails to parse, or is an array or primitive, ends up Unparseable.
        val obj = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (_: Throwable) {
            null
        } ?: return ConfirmParse.Unparseable("unparseable confirm body")

        val photoId = obj["photoId"]?.jsonPrimitive?.contentOrNull
        // Both a JSON boolean and a quoted "true" or "false" (any case) are read; an object, array
        // or any other value leaves queued null, so it cannot accept.
        val queued = runCatching { obj["queued"]?.jsonPrimitive?.content }.getOrNull()
            ?.let { if (it.equals("true", true)) true else if (it.equals("false", true)) false else null }

        // An echoed photoId only counts together with queued == true.
        if (photoId == expectedPhotoId && queued == true) {
            return ConfirmParse.Accepted(expectedPhotoId)
        }

        // If photoIds is not an array or holds non-primitives, this is null; JSON nulls inside the
        // array are dropped.
        val photoIds = runCatching {
            obj["photoIds"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
        }.getOrNull()

        return if (photoIds != null && expectedPhotoId in photoIds) {
            ConfirmParse.Accepted(expectedPhotoId)
        } else {
            ConfirmParse.Unparseable("confirm 200 did not accept $expectedPhotoId")
        }
    }

    // ---- truthful message rendering (always safe-on-phone) ------------------------------------------------

    fun presignRefusalMessage(code: String?): String = when (code) {
        "file_too_large" -> "File is too large for Lumora — photo is safe on this phone"
        "unsupported_file_type" -> "This file type is not supported — photo is safe on this phone"
        "content_type_mismatch" -> "File type does not match its name — photo is safe on this phone"
        "invalid_file" -> "File was refused — photo is safe on this phone"
        else -> "Upload refused — photo is safe on this phone"
    }

    /**
     * Codes outside the listed ones, including any non-redrive 422 code, get the generic message.
     */
    fun terminalMessage(reason: String): String = when (reason) {
        "too_large" -> "File is too large for Lumora — photo is safe on this phone"
        "limit_exceeded" -> "Event photo limit reached — photo is safe on this phone"
        "event_unavailable" -> "Event is not accepting uploads — photo is safe on this phone"
        "invalid" -> "Server rejected this file — photo is safe on this phone"
        else -> "Upload rejected by server — photo is safe on this phone"
    }

    fun redriveExhaustedMessage(): String =
        "Upload could not be verified after retries — photo is safe on this phone"
}
