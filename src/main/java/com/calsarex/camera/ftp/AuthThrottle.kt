package com.calsarex.camera.ftp

/**
 * Per-source login throttle for the FTP server. A source that fails [maxFailures] logins within
 * [windowMs] is locked out until its oldest failure leaves the window. Sessions run in parallel,
 * so every access is synchronized.
 */
class AuthThrottle(
    private val maxFailures: Int = 10,
    private val windowMs: Long = 10 * 60_000L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val failures = HashMap<String, ArrayDeque<Long>>()

    fun isLockedOut(ip: String): Boolean = synchronized(failures) {
        (failures[ip]?.let(::pruneLocked)?.size ?: 0) >= maxFailures
    }

    fun recordFailure(ip: String) {
        synchronized(failures) { pruneLocked(failures.getOrPut(ip) { ArrayDeque() }).addLast(now()) }
    }

    /** A good login forgets the source's earlier failures. */
    fun recordSuccess(ip: String) {
        synchronized(failures) { failures.remove(ip) }
    }

    /** Drops failures older than the window; callers hold the lock. */
    private fun pruneLocked(times: ArrayDeque<Long>): ArrayDeque<Long> {
        val cutoff = now() - windowMs
        while (times.isNotEmpty() && times.first() <= cutoff) times.removeFirst()
        return times
    }
}
