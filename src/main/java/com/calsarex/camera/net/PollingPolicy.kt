package com.calsarex.camera.net

import kotlin.math.pow
import kotlin.random.Random

/**
 * Pure scheduling policy for polling and upload retries. All randomness is
 * injected as a `fraction` in `[0, 1]` so the rules are deterministically
 * testable.
 */
object PollingPolicy {

    /**
     * A one-time random delay inside the base interval spreads fixed-interval
     * clients across the base interval.
     */
    fun initialSpread(baseMillis: Long, fraction: Double = Random.nextDouble()): Long =
        (baseMillis * fraction.coerceIn(0.0, 1.0)).toLong()

    /** ±20% jitter around a base delay, never below 1 ms. */
    fun jittered(baseMillis: Long, fraction: Double = Random.nextDouble()): Long {
        val f = fraction.coerceIn(0.0, 1.0)
        // Maps fraction to a factor of 0.8..1.2; 1000 ms with fraction 0.25 gives 900 ms.
        val factor = 0.8 + 0.4 * f
        return (baseMillis * factor).toLong().coerceAtLeast(1L)
    }

    /**
     * Failure backoff: the base delay doubled per consecutive failure (up to
     * 10 doublings), capped at [maxBackoffMillis], jittered.
     */
    fun failureDelay(
        baseMillis: Long,
        consecutiveFailures: Int,
        maxBackoffMillis: Long,
    ): Long {
        // At most 10 doublings (×1024); 3 failures on a 1000 ms base give 8000 ms.
        val exp = 2.0.pow(consecutiveFailures.coerceIn(0, 10)).toLong()
        val raw = (baseMillis * exp).coerceAtMost(maxBackoffMillis)
        // Jitter follows the cap, so delays can reach 1.2 × maxBackoffMillis.
        return jittered(raw)
    }

    /**
     * Parses a `Retry-After` header into milliseconds from [nowMillis]:
     * integer seconds or an HTTP-date. Null when absent/invalid.
     */
    fun retryAfterMillis(value: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
        val text = value?.trim()?.ifEmpty { null } ?: return null
        // Negative seconds fall through to date parsing, which rejects them and yields null.
        text.toLongOrNull()?.takeIf { it >= 0 }?.let { seconds ->
            return seconds * 1000L
        }
        // Unparseable dates give null; dates already past give 0.
        return runCatching {
            val instant = java.time.ZonedDateTime
                .parse(text, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
            (instant.toEpochMilli() - nowMillis).coerceAtLeast(0L)
        }.getOrNull()
    }

    /**
     * Upload failure retry: 0.8s doubling per attempt (at most 5 doublings,
     * capped at 30s), jittered — raised to `Retry-After` when that is larger.
     */
    fun uploadRetryDelay(
        attempt: Int,
        retryAfterMillis: Long?,
        fraction: Double = Random.nextDouble(),
    ): Long {
        // Attempts below 1 count as the first; attempt 3 gives 3200 ms before jitter.
        val exp = (1L shl (attempt - 1).coerceIn(0, 5))
        val raw = (800L * exp)
            .coerceAtMost(30_000L)
        // The floor comes after jitter, so a Retry-After delay is never shortened.
        return jittered(raw, fraction).coerceAtLeast(retryAfterMillis ?: 0L)
    }
}
