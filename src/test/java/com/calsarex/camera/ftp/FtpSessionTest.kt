/*
 * Drives the FTP server's Session over a loopback socket the way a camera would. Uploads go into a
 * queue that stays offline, backed by an API that fails every call, so accepted files stay pending
 * in the ledger. Each test opens its own control connection, and stor does passive mode by hand,
 * reading the data port from the PASV reply. The throttle test runs AuthThrottle alone, with a
 * clock it moves itself.
 */
package com.calsarex.camera.ftp

import com.calsarex.camera.net.ConfirmUploadRequest
import com.calsarex.camera.net.TestQueue
import com.calsarex.camera.net.UploadApi
import java.io.BufferedReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A camera's FTP session against the server's own Session, over loopback, into an offline queue. */
@RunWith(RobolectricTestRunner::class)
class FtpSessionTest {
    /**
     * SupervisorJob keeps one failing session from cancelling the rest of the scope; tearDown
     * cancels everything after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = TestQueue(Unreachable, scope, online = false)
    private val server = FtpServer(queue.context, queue.uploads, scope)
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var control: Socket
    private lateinit var lines: BufferedReader
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, -1, -39)

    @After
    fun tearDown() = scope.cancel()

    /** Opens a control connection served by a fresh Session; returns the greeting's code. */
    private fun open(): String? {
        // Port 0 takes any free port. The listener is closed after its one accept, so the Session
        // only ever serves this socket.
        val listener = ServerSocket(0, 1, loopback)
        control = Socket(loopback, listener.localPort)
        val accepted = listener.accept()
        listener.close()
        // User and password are both "1234". The session runs on the IO scope while the test reads
        // replies on its own thread.
        scope.launch { server.Session(accepted, "1234", "1234").run() }
        lines = control.getInputStream().bufferedReader()
        // Keeps only the three-digit reply code, or null if the server closes without a greeting.
        return lines.readLine()?.take(3)
    }

    private fun reply(line: String): String {
        control.getOutputStream().write("$line\r\n".toByteArray())
        return lines.readLine().orEmpty()
    }

    private fun send(line: String): String = reply(line).take(3)

    private fun stor(name: String, bytes: ByteArray): String? {
        val pasv = reply("PASV")
        // The PASV reply ends in six numbers, and the last two give the data port as high*256+low;
        // for example, a reply ending ",195,80)" gives 195*256+80 = 50000.
        val port = Regex("""\((\d+),(\d+),(\d+),(\d+),(\d+),(\d+)\)""").find(pasv)!!.groupValues
            .let { it[5].toInt() * 256 + it[6].toInt() }
        // STOR goes out before the data connection opens, and the bytes are written and the socket
        // closed before any reply is read, so the close marks the end of the file.
        control.getOutputStream().write("STOR $name\r\n".toByteArray())
        Socket(loopback, port).use { it.getOutputStream().write(bytes) }
        // 150 opens the transfer; the line after it is the final code, which stor returns.
        assertEquals("150", lines.readLine()?.take(3))
        return lines.readLine()?.take(3)
    }

    @Test
    fun cameraUploadsEnterTheQueueAndBrokenOnesAreRefused() = runBlocking {
        queue.ledger.load()
        queue.uploads.setTargetEvent("evt-wedding", "Wedding")
        assertEquals("220", open())
        // STOR before login is refused with 530.
        assertEquals("530", send("STOR early.jpg"))
        assertEquals("331", send("USER 1234"))
        assertEquals("230", send("PASS 1234"))
        // Active-mode PORT is refused (501) and LIST gets 502, so uploads here go through passive
        // mode only.
        assertEquals("501", send("PORT 10,0,0,9,4,1"))
        assertEquals("502", send("LIST"))
        // The path with a parent step is still accepted and queued under its last name, IMG_1.JPG,
        // as checked below.
        assertEquals("226", stor("DCIM/../IMG_1.JPG", jpeg))
        // A copy missing its last byte is refused with 451 and never queued.
        assertEquals("451", stor("IMG_2.JPG", jpeg.copyOf(jpeg.size - 1)))
        // After ALLO 99999, the same 9 bytes that succeeded before end in 426.
        assertEquals("200", send("ALLO 99999"))
        assertEquals("426", stor("IMG_3.JPG", jpeg))
        // Only the first upload reaches the ledger; single fails if any refused upload had also
        // been queued.
        val queued = queue.ledger.pending().single()
        assertEquals("IMG_1.JPG" to 9L, queued.filename to queued.sizeBytes)
        // The spill store holds exactly one file, the accepted upload's copy kept while offline.
        assertEquals(1, queue.spill.count())
    }

    @Test
    fun wrongPasswordsCloseTheSessionThenLockTheSourceOut() {
        assertEquals("220", open())
        // Four wrong passwords each get 530 and leave the session open.
        repeat(4) { send("USER 1234"); assertEquals("530", send("PASS 0000")) }
        send("USER 1234")
        assertEquals("530", send("PASS 0000"))
        // The fifth failure is followed by 421 and then end of stream, so the session closes
        // itself.
        assertEquals("421", lines.readLine()?.take(3))
        assertNull(lines.readLine())
        // Five more from the same source reach the per-source limit: later sessions are refused.
        assertEquals("220", open())
        // These five bring the source's total to ten, and the next connection is greeted with 421
        // instead of 220.
        repeat(5) { send("USER 1234"); send("PASS 0000") }
        assertEquals("421", open())
    }

    @Test
    fun throttleForgetsOldFailuresAndGoodLogins() {
        var now = 0L
        // The clock lambda reads the local now, so the test moves time by assigning to it.
        val throttle = AuthThrottle(maxFailures = 3, windowMs = 1_000, now = { now })
        repeat(3) { throttle.recordFailure("10.0.0.5") }
        assertTrue(throttle.isLockedOut("10.0.0.5"))
        assertFalse(throttle.isLockedOut("10.0.0.6"))
        // At exactly windowMs after the failures they no longer count, and the lockout lifts.
        now = 1_000
        assertFalse(throttle.isLockedOut("10.0.0.5"))
        repeat(2) { throttle.recordFailure("10.0.0.5") }
        // A good login clears the two failures, so one more leaves the count at one, below the
        // limit of three.
        throttle.recordSuccess("10.0.0.5")
        throttle.recordFailure("10.0.0.5")
        assertFalse(throttle.isLockedOut("10.0.0.5"))
    }

    /**
     * Every call fails, so nothing leaves the queue and accepted files stay pending.
     */
    private object Unreachable : UploadApi {
        override suspend fun getUploadUrl(eventId: String, filename: String, contentType: String, size: Long, contentHash: String?) = error("offline")
        override suspend fun confirmUpload(request: ConfirmUploadRequest) = error("offline")
        override fun putToSignedUrl(signedUrl: String, bytes: ByteArray, contentType: String) = error("offline")
        override suspend fun refreshAuth() = error("offline")
    }
}
