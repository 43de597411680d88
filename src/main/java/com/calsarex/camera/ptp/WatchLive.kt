package com.calsarex.camera.ptp

import com.calsarex.camera.util.LangStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Failed passes, with no good handle read between them, after which the transport counts as lost. */
private const val LOST_AFTER_FAILURES = 3

/** With trusted events the handle diff still runs this often, as a safety net and a liveness check. */
private const val SAFETY_DIFF_MS = 2_000L

/**
 * Watch the camera for new shots until cancelled. Each pass reads one event (ObjectAdded, Sony's
 * object event), Canon's EOS event records on bodies that stream them and Sony's ObjectInMemory;
 * when events aren't trusted it also diffs the card's handles against [isSeen]. Unseen photos go
 * to [downloadObject], with auto set for Sony's reused in-memory handle so each shot becomes its
 * own row; folders are only marked seen. [LOST_AFTER_FAILURES] failed passes without a good
 * handle read between them report a lost transport to [browser] and end the watch.
 */
suspend fun watchLive(
    capability: CameraCapability,
    browser: CameraBrowser,
    readEvents: suspend (timeoutMs: Int) -> PtpEvent?,
    readCanonEvents: suspend () -> PtpParse.CanonEvents?,
    readSonyObjectInMemory: suspend () -> Int?,
    getObjectHandles: suspend () -> LongArray,
    getObjectInfo: suspend (Long) -> PtpObjectInfo,
    downloadObject: suspend (handle: Long, auto: Boolean) -> Unit,
    isSeen: (Long) -> Boolean,
    markSeen: suspend (Long) -> Unit,
    pollIntervalMs: Int,
) {
    var eventsTrusted = capability.reliableEvents
    var sonyReady = -1
    var lastDiffMs = 0L
    var failures = 0

    suspend fun offer(handle: Long, auto: Boolean = false) {
        if (!auto && isSeen(handle)) return
        // An unreadable info still goes to downloadObject, whose failure count retires the handle.
        val info = try { getObjectInfo(handle) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
        if (info?.format == 0x3001) markSeen(handle) // folder entries: not photos
        else downloadObject(handle, auto)
    }

    while (coroutineContext.isActive) {
        try {
            val event = try {
                readEvents(pollIntervalMs)
            } catch (e: PtpIpPartialReadException) {
                // The event channel is closed for good; the handle diff takes over.
                PtpLog.err("live event channel lost (${e.message}); diff-polling the card instead")
                eventsTrusted = false
                null
            }
            when (event?.code) {
                Ptp.EV_OBJECT_ADDED -> offer(event.param1)
                Ptp.EV_SONY_OBJECT_ADDED -> sonyEventObjectHandle(event)?.let {
                    offer(it, auto = it == Ptp.SONY_OBJECT_IN_MEMORY_HANDLE)
                }
            }
            if (capability.canonEventStream) readCanonEvents()?.newHandles?.forEach { offer(it) }
            if (capability.brand == CameraBrand.SONY) {
                sonyReady = sonyReadyValueAfterEvent(event, sonyReady)
                val inMemory = readSonyObjectInMemory()
                sonyPropertyObjectHandle(inMemory, sonyReady)?.let { offer(it, auto = true) }
                if (inMemory != null) sonyReady = inMemory
            }
            val now = System.currentTimeMillis()
            if (!eventsTrusted || now - lastDiffMs >= SAFETY_DIFF_MS) {
                lastDiffMs = now
                for (handle in getObjectHandles()) offer(handle)
                // Only the handle read proves the link: an event read that fails reports nothing.
                failures = 0
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A stop or a replaced session closes the reader under a cancelled watcher: no report.
            if (!coroutineContext.isActive) return
            PtpLog.err("live watch pass failed (${failures + 1}/$LOST_AFTER_FAILURES): ${e.message}")
            if (++failures >= LOST_AFTER_FAILURES) {
                browser.transportLost(
                    if (LangStore.cached == "te")
                        "కెమెరా కనెక్షన్ పోయింది — కెమెరా ఆన్‌లో ఉండి కనెక్ట్ అయి ఉందో చూసి మళ్లీ కనెక్ట్ చేయండి. ఇప్పటికే స్వీకరించిన ఫోటోలు సురక్షితం."
                    else
                        "Camera connection lost \u2014 check that the camera is on and connected, then reconnect. Photos already accepted are safe."
                )
                return
            }
        }
        delay(pollIntervalMs.toLong())
    }
}
