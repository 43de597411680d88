package com.calsarex.camera.ptp

/** Handles this session has already seen. */
class SeenHandles {

    private val seen = HashSet<Long>()
    private var baselined = false
    private val lock = Any()

    /** Seeds the set once per session. Returns false if already baselined (ignored). */
    fun baseline(handles: LongArray): Boolean {
        synchronized(lock) {
            // Later calls are ignored until resetForNewSession, and after restore as well, so a
            // restored set is never overwritten by a fresh baseline.
            if (baselined) return false
            seen.clear()
            for (h in handles) seen.add(h)
            baselined = true
            return true
        }
    }

    fun contains(handle: Long): Boolean = synchronized(lock) { handle in seen }

    fun markSeen(handle: Long) {
        synchronized(lock) { seen.add(handle) }
    }

    /** Clears the seen set and re-opens the baseline window. */
    fun resetForNewSession() = synchronized(lock) {
        seen.clear()
        baselined = false
    }

    /**
     * Order is unspecified because the backing set is hashed.
     */
    fun snapshot(): LongArray = synchronized(lock) { seen.toLongArray() }

    /**
     * Replaces the set whether or not a baseline was taken, and closes the baseline window.
     */
    fun restore(handles: LongArray) {
        synchronized(lock) {
            seen.clear()
            for (h in handles) seen.add(h)
            baselined = true
        }
    }

    val size: Int get() = synchronized(lock) { seen.size }

    /** True once a baseline has been taken or restored this session. */
    val isBaselined: Boolean get() = synchronized(lock) { baselined }
}
