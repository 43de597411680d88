package com.calsarex.camera.ptp

import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicInteger

// Pipe-priority layer for the feed pipeline. The sweeps and the sustained pull
// share one connection; this layer hands the pipe between two priority tiers:
//
//   HIGH  priority(...) — shooter-initiated work: a brief burst of wanted
//         traffic claims the pipe ahead of any waiting sweep.
//   NORMAL background   — the sweeps. Between their batches they call
//         [yieldIfWanted], which backs off so a waiting HIGH op claims the pipe
//         promptly; while nothing is waiting it returns false immediately.
//
// The 50 ms inter-batch back-off is the yield granularity.
class PipePriority {

    // "A shooter-initiated op wants the PTP pipe" claim count. A counter
    // rather than a boolean so overlapping claims cannot clear each other.
    @PublishedApi
    internal val wantCount = AtomicInteger(0)

    /** True while any HIGH-priority work holds a [priority] claim. Advisory — a
        NORMAL loop polls it to decide whether to [yieldIfWanted]. */
    fun isWanted(): Boolean = wantCount.get() > 0

    /** Runs [action] as priority work: announces intent so a NORMAL loop that is
        about to start another batch yields the pipe to it. */
    suspend inline fun <T> priority(action: () -> T): T {
        // The claim is counted before action runs and released in finally, so an action that
        // throws or is cancelled still drops its claim. A leaked count would make every sweep back
        // off on every batch.
        wantCount.incrementAndGet()
        try {
            return action()
        } finally {
            wantCount.decrementAndGet()
        }
    }

    /** NORMAL-tier cooperative yield point. Call between the sweep's batches.
        Suspends [BACKOFF_MS] when a HIGH op is waiting and returns true;
        returns false immediately when nothing is wanted. */
    suspend fun yieldIfWanted(): Boolean {
        // With nothing waiting, this returns without suspending, so an idle sweep pays no delay
        // between batches.
        if (!isWanted()) return false
        // Each call backs off one 50 ms step and reports true. The caller calls again to keep
        // yielding while a claim is still held.
        delay(BACKOFF_MS)
        return true
    }

    companion object {
        // NORMAL-tier inter-batch back-off on the wanted path = yield
        // granularity.
        const val BACKOFF_MS = 50L
    }
}
