package com.calsarex.camera.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A byte-count-weighted permit budget. Callers `acquire` a weight and must `release` exactly that
 * same weight when the work using it is done. Waiters are serviced first-in-first-out; a weight is
 * clamped to `1..maxBytes`.
 */
class ByteBudget(private val maxBytes: Long) {
    private val mutex = Mutex()
    private var available = maxBytes
    private val waiters = ArrayDeque<Pair<Long, CompletableDeferred<Unit>>>()

    suspend fun acquire(bytes: Long) {
        // Release clamps the same way, so a matching pair always nets to zero.
        val amount = bytes.coerceIn(1, maxBytes)
        val deferred = mutex.withLock {
            // With a queue present, even a fitting request must wait, so a small request never
            // overtakes a queued larger one.
            if (waiters.isEmpty() && available >= amount) {
                available -= amount
                return
            }
            CompletableDeferred<Unit>().also { waiters.addLast(amount to it) }
        }
        try {
            deferred.await()
        } catch (t: Throwable) {
            mutex.withLock {
                // A waiter still queued never got its weight; one already granted hands it back.
                if (!waiters.removeAll { it.second === deferred } && deferred.isCompleted) {
                    available += amount
                }
                // The removed waiter may have been the head blocking smaller ones behind it.
                drainWaiters()
            }
            throw t
        }
    }

    suspend fun release(bytes: Long) {
        val amount = bytes.coerceIn(1, maxBytes)
        mutex.withLock {
            available += amount
            drainWaiters()
        }
    }

    private fun drainWaiters() {
        // Stops at the first head that doesn't fit; later waiters are never skipped ahead.
        while (waiters.isNotEmpty() && waiters.first().first <= available) {
            val (amount, deferred) = waiters.removeFirst()
            available -= amount
            deferred.complete(Unit)
        }
    }
}
