/*
 * Covers the pure functions the upload queue relies on, with no network or queue running.
 * ConfirmParser turns an HTTP status and body into one of the ConfirmParse outcomes, and
 * UploadFailures sorts exceptions into permanent, inactive-event and retryable cases.
 * PollingPolicy works out backoff delays and parses Retry-After values, and GalleryPaging merges
 * gallery pages. Each test checks fixed inputs against exact outputs.
 */
package com.calsarex.camera.net

import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules the upload queue rests on: confirm replies, failure classes, retry timing, gallery merge. */
@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {

    @Test
    fun confirmRepliesAcceptOnlyThisPhoto() {
        // A 200 is accepted only when it names the photo being confirmed, as photoId or inside
        // photoIds; queued given as the string "true" is also accepted.
        assertEquals(ConfirmParse.Accepted("p1"), ConfirmParser.fromHttp(200, """{"photoId":"p1","queued":"true"}""", "p1"))
        assertEquals(ConfirmParse.Accepted("p1"), ConfirmParser.fromHttp(200, """{"photoIds":["p0","p1"]}""", "p1"))
        // A different id, queued false or a body that isn't JSON all count as unparseable rather
        // than success.
        assertTrue(ConfirmParser.fromHttp(200, """{"photoId":"p2","queued":true}""", "p1") is ConfirmParse.Unparseable)
        assertTrue(ConfirmParser.fromHttp(200, """{"photoId":"p1","queued":false}""", "p1") is ConfirmParse.Unparseable)
        assertTrue(ConfirmParser.fromHttp(200, "not json", "p1") is ConfirmParse.Unparseable)
        // A 503 passes on the Retry-After value given as the fourth argument.
        assertEquals(ConfirmParse.RetryLater(5_000L), ConfirmParser.fromHttp(503, "", "p1", 5_000L))
        assertEquals(ConfirmParse.Redrive("object_missing"), ConfirmParser.fromHttp(422, """{"code":"object_missing"}""", "p1"))
        // A 422 with object_missing asks for a redrive; a 422 without a code is terminal with
        // reason invalid.
        assertEquals(ConfirmParse.Terminal("invalid"), ConfirmParser.fromHttp(422, "{}", "p1"))
        // For other statuses the error code is read from the nested error object.
        assertEquals(ConfirmParse.Other(500, "db_down"), ConfirmParser.fromHttp(500, """{"error":{"code":"db_down"}}""", "p1"))
    }

    @Test
    fun failureClasses() {
        fun http(code: Int, errorCode: String? = null) = UploadHttpException(code, "x", errorCode)
        // 400 is permanent and so is 422 with limit_exceeded; 408, 429, 503, a 422 with expired,
        // an unparseable confirm and an IOException are all retryable.
        assertTrue(UploadFailures.isPermanent(http(400)))
        assertTrue(UploadFailures.isPermanent(http(422, "limit_exceeded")))
        assertFalse(UploadFailures.isPermanent(http(408)))
        assertFalse(UploadFailures.isPermanent(http(429)))
        assertFalse(UploadFailures.isPermanent(http(503)))
        assertFalse(UploadFailures.isPermanent(http(422, "expired")))
        assertFalse(UploadFailures.isPermanent(http(200, "confirm_unparseable")))
        assertFalse(UploadFailures.isPermanent(IOException("reset")))
        // A 403 with inactive counts as an inactive event, and a 403 with not_activated gets a
        // reason about activation.
        assertTrue(UploadFailures.isEventInactive(http(403, "inactive")))
        assertTrue(UploadFailures.permanentReason(http(403, "not_activated")).startsWith("This event isn't activated"))
        assertEquals(ConfirmParser.terminalMessage("limit_exceeded"), UploadFailures.permanentReason(http(422, "limit_exceeded")))
        assertEquals(ConfirmParser.presignRefusalMessage("file_too_large"), UploadFailures.permanentReason(http(400, "file_too_large")))
        // A 413 with no error code still gets a fixed message.
        assertEquals("File rejected as too large - re-send from camera", UploadFailures.permanentReason(http(413)))
    }

    @Test
    fun retryDelaysDoubleAreCappedAndHonourRetryAfter() {
        // With the third argument at 0.5, attempt 1 waits 800 ms and attempt 3 waits 3 200 ms,
        // doubling each time; attempt 9 stays at 25 600 ms, the cap.
        assertEquals(800L, PollingPolicy.uploadRetryDelay(1, null, 0.5))
        assertEquals(3_200L, PollingPolicy.uploadRetryDelay(3, null, 0.5))
        assertEquals(25_600L, PollingPolicy.uploadRetryDelay(9, null, 0.5))
        // A Retry-After of 5 000 ms is used as the delay when given.
        assertEquals(5_000L, PollingPolicy.uploadRetryDelay(1, 5_000L, 1.0))
        // A number of seconds becomes milliseconds: 120 gives 120 000.
        assertEquals(120_000L, PollingPolicy.retryAfterMillis("120"))
        // One clock reading for both, so a slow machine can't widen the gap; the date keeps whole seconds.
        val at = ZonedDateTime.now()
        val now = at.toInstant().toEpochMilli()
        val inTenSeconds = DateTimeFormatter.RFC_1123_DATE_TIME.format(at.plusSeconds(10))
        // RFC 1123 dates keep whole seconds, so a date 10 s ahead can lose up to 999 ms and yields
        // between 9 001 and 10 000 ms.
        assertTrue(PollingPolicy.retryAfterMillis(inTenSeconds, now)!! in 9_001L..10_000L)
        // A date in the past gives zero, while a negative number or a word gives null.
        assertEquals(0L, PollingPolicy.retryAfterMillis("Wed, 21 Oct 2015 07:28:00 GMT", now))
        assertNull(PollingPolicy.retryAfterMillis("-5"))
        assertNull(PollingPolicy.retryAfterMillis("soon"))
    }

    @Test
    fun galleryMergeKeepsOrderAndMarksPhonePhotos() {
        val a = GalleryPhotoDto("a", contentHash = "h1")
        val b = GalleryPhotoDto("b")
        val b2 = GalleryPhotoDto("b", status = "ready")
        val c = GalleryPhotoDto("c")
        // Without replace, the new page updates b in place and appends c; with replace, the new
        // page comes first and the old items not in it follow.
        assertEquals(listOf(a, b2, c), GalleryPaging.merge(listOf(a, b), listOf(b2, c), replace = false))
        assertEquals(listOf(b2, c, a), GalleryPaging.merge(listOf(a, b), listOf(b2, c), replace = true))
        // Only the photo whose content hash is in the phone's set is marked true.
        assertEquals(listOf(true, false), GalleryPaging.wholeEventGallery(listOf(a, b), setOf("h1")).map { it.second })
    }
}
