package com.calsarex.camera.ptp

/**
 * Decides when recovery state should be persisted: after [everyNConfirms] confirmations or once
 * [intervalMs] has passed since the current window started, whichever comes first.
 */
class RecoveryPersistBatcher(
    private val everyNConfirms: Int = CONFIRMS_PER_PERSIST,
    private val intervalMs: Long = PERSIST_INTERVAL_MS,
) {
    private var unpersisted = 0
    /**
     * Null until the first confirmation, which opens the window at its own timestamp.
     */
    private var windowStartMs: Long? = null

    @Synchronized
    fun onConfirmed(nowMs: Long): Boolean {
        val start = windowStartMs ?: run {
            windowStartMs = nowMs
            nowMs
        }
        // With the defaults, the 25th confirmation persists. So does any confirmation 10 000 ms or
        // more after the window opened, even with only 3 counted. Time is checked only here; no
        // timer fires on its own.
        unpersisted++
        if (unpersisted >= everyNConfirms || nowMs - start >= intervalMs) {
            reset(nowMs)
            return true
        }
        return false
    }

    @Synchronized
    fun onFlush(nowMs: Long): Boolean {
        val hadUnpersisted = unpersisted > 0
        // The window restarts even when nothing was pending, so a flush also pushes the next
        // time-based persist back.
        reset(nowMs)
        return hadUnpersisted
    }

    @Synchronized
    fun onPersisted(nowMs: Long) = reset(nowMs)

    private fun reset(nowMs: Long) {
        unpersisted = 0
        windowStartMs = nowMs
    }

    companion object {
        /** Default number of confirmations per persist. */
        const val CONFIRMS_PER_PERSIST = 25

        /** Default time bound for a persist (10 s). */
        const val PERSIST_INTERVAL_MS = 10_000L
    }
}
