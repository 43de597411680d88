/*
 * Drives UploadManager through TestQueue with ScriptedApi, which answers each call the way the
 * backend's failure cases do. Tests push failures onto ScriptedApi's queues or set its confirm
 * failure counter before submitting, then wait with awaitSettled until the ledger has no pending
 * records. The counters on ScriptedApi (puts, refreshes) and the ledger summary for evt-wedding
 * show how many attempts each rule led to. The cases cover retry timing, redrives after a missing
 * object, a session refresh, and the checks made on intake.
 */
package com.calsarex.camera.net

import com.calsarex.camera.capture.CapturedPhoto
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The queue's rules, each through UploadManager with an API that answers as the backend's
 * failure cases do (ApiClient's mapping of replies is covered by [UploadRulesTest]).
 */
@RunWith(RobolectricTestRunner::class)
class UploadQueueRulesTest {
    /**
     * A supervisor scope on the IO dispatcher runs the queue's work, so one failed job does not
     * cancel the others; tearDown cancels it after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = ScriptedApi()
    /**
     * A short byte array submitted as a JPEG; intake accepts it whole but refuses the first five
     * bytes alone.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, -1, -39)

    @After
    fun tearDown() = scope.cancel()

    /**
     * Order matters: the spill directory is seeded and the ledger loaded before recover, and a
     * target event is set last so submissions have somewhere to go.
     */
    private suspend fun queue(online: Boolean = true) = TestQueue(api, scope, online).also {
        it.spill.seed()
        it.ledger.load()
        it.uploads.recover()
        it.uploads.setTargetEvent("evt-wedding", "Wedding")
    }

    /**
     * hint is the size declared before reading and expected is the size the stream must reach; the
     * abort lambda is asked during the read, and every submission uses camera session s1.
     */
    private suspend fun TestQueue.submit(
        name: String = "IMG_1.JPG",
        bytes: ByteArray = jpeg,
        expected: Long = bytes.size.toLong(),
        hint: Long = expected,
        aborted: Boolean = false,
    ) = uploads.submitStreamed(name, "image/jpeg", CapturedPhoto.Source.FTP, ByteArrayInputStream(bytes), hint, expected, true, "s1", { aborted })

    /**
     * Waits until no record is pending, then returns the tallies; a record that ended in
     * needs-manual still counts as settled.
     */
    private suspend fun TestQueue.awaitSettled(): LedgerSummary = withTimeout(20_000) {
        while (ledger.pending().isNotEmpty()) delay(20)
        ledger.summary("evt-wedding")
    }

    @Test
    fun transientFailuresAreRetriedHonouringRetryAfter() = runBlocking {
        val q = queue()
        // Two presign failures and one unaccepted confirm make three retries; the first asks for a
        // 1 s wait.
        api.presign.add { throw UploadHttpException(503, "busy", retryAfterMs = 1_000) }
        api.presign.add { throw UploadHttpException(429, "slow down") }
        api.confirm.add { ConfirmUploadResult(false) }
        val started = System.currentTimeMillis()
        assertEquals(UploadManager.StreamedResult.ACCEPTED, q.submit())
        // Waiting out its backoff, the photo is still to send.
        withTimeout(5_000) { while (q.uploads.activity.value.none { it.kind == LogKind.RETRY }) delay(20) }
        // While the photo waits out its backoff, it counts as still to send.
        assertEquals(1, q.uploads.statsForEvent("evt-wedding").stillToSend)
        assertEquals(1, q.awaitSettled().uploaded)
        // The elapsed time can be no shorter than the 1 000 ms Retry-After the first failure asked
        // for.
        assertTrue(System.currentTimeMillis() - started >= 1_000)
        assertEquals(3, q.uploads.activity.value.count { it.kind == LogKind.RETRY })
        withTimeout(5_000) { while (q.spill.count() > 0) delay(20) }
        assertEquals(1, q.uploads.phoneOriginHashes("evt-wedding").size)
    }

    @Test
    fun missingObjectIsSentAgainUntilRedrivesRunOut() = runBlocking {
        val q = queue()
        // The first confirm fails once with object_missing; the redrive puts the bytes again, so
        // this photo makes 2 puts in total.
        api.confirmFailure = UploadHttpException(422, "gone", "object_missing")
        api.confirmFailures = 1
        q.submit()
        assertEquals(1, q.awaitSettled().uploaded)
        assertEquals(2, api.puts)
        // With REDRIVE_MAX + 1 failures queued, the second photo puts once and once per redrive,
        // then stops with the redrive-exhausted reason: 2 + REDRIVE_MAX + 1 puts overall.
        api.confirmFailures = ConfirmParser.REDRIVE_MAX + 1
        q.submit("IMG_2.JPG")
        q.awaitSettled()
        assertEquals(ConfirmParser.redriveExhaustedMessage(), q.uploads.needsManual.value.single().reason)
        assertEquals(2 + ConfirmParser.REDRIVE_MAX + 1, api.puts)
        // The photo that gave up stays in spill for a manual retry.
        assertEquals(1, q.spill.count())
    }

    @Test
    fun expiredSessionIsRefreshedOnceThenWaitsForSignIn() = runBlocking {
        val q = queue()
        // A 401 at presign leads to one refreshAuth call; ScriptedApi's refresh always fails, so
        // the queue stops and waits for sign-in.
        api.presign.add { throw UploadHttpException(401, "expired token") }
        q.submit()
        q.awaitSettled()
        assertEquals(1, api.refreshes)
        // The flag is raised just after the ledger settles the photo.
        withTimeout(5_000) { q.uploads.authRequired.first { it } }
        // A background drain reports AUTH_REQUIRED instead of trying again.
        assertEquals(UploadManager.BackgroundDrainResult.AUTH_REQUIRED, q.uploads.drainInBackground())
    }

    @Test
    fun intakeRefusesWhatDidNotArriveWhole() = runBlocking {
        // Offline, so an accepted photo stays in spill and the spill count can be checked at the
        // end.
        val q = queue(online = false)
        // A 300 MiB hint is refused before anything is read.
        assertEquals(UploadManager.StreamedResult.OVERSIZED, q.submit(hint = 300L * 1024 * 1024))
        // The stream ends short of the expected 100 bytes.
        assertEquals(UploadManager.StreamedResult.INCOMPLETE, q.submit(expected = 100))
        // Cutting the JPEG down to five bytes makes it fail the image check.
        assertEquals(UploadManager.StreamedResult.INVALID_IMAGE, q.submit(bytes = jpeg.copyOf(5)))
        // No refused submission leaves a spill file behind.
        assertEquals(UploadManager.StreamedResult.ABORTED, q.submit(aborted = true))
        assertEquals(0, q.spill.count())
        assertEquals(UploadManager.StreamedResult.ACCEPTED, q.submit("IMG_9.JPG"))
        // The RAW twin of an accepted JPEG from the same camera session is read and skipped.
        assertEquals(UploadManager.StreamedResult.ACCEPTED, q.submit("img_9.cr3", byteArrayOf(1, 2, 3)))
        assertEquals(1, q.ledger.summary("evt-wedding").skipped)
        // Without a target event the photo can't be recorded, and it is not left in spill: the
        // count stays at the one accepted JPEG.
        q.uploads.targetEventId = null
        assertEquals(UploadManager.StreamedResult.PERSIST_FAILED, q.submit("IMG_10.JPG"))
        assertEquals(1, q.spill.count())
    }

    /** Answers like the backend; tests queue failures for the next calls. */
    class ScriptedApi : UploadApi {
        /**
         * Scripted presign answers, taken first in first out; when none are left a default signed
         * URL is returned.
         */
        val presign = ArrayDeque<() -> UploadUrlResponse>()
        val confirm = ArrayDeque<() -> ConfirmUploadResult>()
        /**
         * confirmFailure is thrown on each confirm while confirmFailures is above zero, and each
         * throw lowers the count by one.
         */
        var confirmFailure: Throwable? = null
        var confirmFailures = 0
        /**
         * puts is incremented from the queue's worker threads and read from the test thread.
         */
        @Volatile var puts = 0
        var refreshes = 0
        private var next = 0

        /**
         * next is read for the URL and then incremented, so the first default reply has URL /put/0
         * and photo id p1.
         */
        override suspend fun getUploadUrl(eventId: String, filename: String, contentType: String, size: Long, contentHash: String?) =
            presign.removeFirstOrNull()?.invoke() ?: UploadUrlResponse("http://127.0.0.1/put/${next++}", "evt/$filename", "p$next")

        override suspend fun confirmUpload(request: ConfirmUploadRequest): ConfirmUploadResult {
            confirmFailure?.takeIf { confirmFailures > 0 }?.let { confirmFailures--; throw it }
            // With nothing scripted, confirm accepts the request's own photo id.
            return confirm.removeFirstOrNull()?.invoke() ?: ConfirmUploadResult(true, request.photoId)
        }

        override fun putToSignedUrl(signedUrl: String, bytes: ByteArray, contentType: String) {
            puts++
        }

        override suspend fun refreshAuth(): Boolean {
            // Refresh never succeeds, so a 401 always ends with sign-in required.
            refreshes++
            return false
        }
    }
}
