package com.calsarex.camera.ptp

/** In-session memory of accepted shot base names and per-handle failure attempts. */
class SessionShotMemory {

    private val lock = Any()
    private val acceptedBases = HashSet<String>()
    private val failureAttempts = HashMap<Long, Int>()

    /**
     * A base stays accepted until resetForNewSession, so later files with that base are suppressed
     * for the rest of the session.
     */
    fun shouldSuppressRaw(base: String): Boolean =
        synchronized(lock) { base in acceptedBases }

    /** Records [base] as accepted and clears failure attempts for [handle]; returns how many attempts had been recorded. */
    fun recordAccepted(base: String, handle: Long): Int? =
        synchronized(lock) {
            acceptedBases.add(base)
            // Returns null when no failure had been recorded for handle.
            failureAttempts.remove(handle)
        }

    fun nextFailureAttempt(handle: Long): Int =
        synchronized(lock) {
            // Counting starts at 1; the third failure for one handle returns 3 until it is cleared
            // or accepted.
            val n = (failureAttempts[handle] ?: 0) + 1
            failureAttempts[handle] = n
            n
        }

    fun clearFailure(handle: Long) {
        synchronized(lock) { failureAttempts.remove(handle) }
    }

    fun resetForNewSession() = synchronized(lock) {
        acceptedBases.clear()
        failureAttempts.clear()
    }
}
