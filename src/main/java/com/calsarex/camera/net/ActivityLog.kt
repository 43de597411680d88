package com.calsarex.camera.net

/** Most recent log entries kept (oldest trimmed). */
const val ACTIVITY_LOG_CAP = 100

/**
 * Pure transition for the append-only log: add [entry] at the front of [current] and trim to [cap].
 */
fun appendActivity(current: List<LogEntry>, entry: LogEntry, cap: Int = ACTIVITY_LOG_CAP): List<LogEntry> =
    (listOf(entry) + current).take(cap)

/**
 * Severity for a queue event: success for [LogKind.UPLOADED], error for [LogKind.FAILED], warning for
 * skips/retries/manual-attention, info for the in-flight states.
 */
fun LogKind.level(): LogLevel = when (this) {
    // No else branch, so adding a LogKind fails to compile until it is given a level here.
    LogKind.UPLOADED -> LogLevel.SUCCESS
    LogKind.FAILED -> LogLevel.ERROR
    LogKind.SKIPPED, LogKind.RETRY, LogKind.NEEDS_MANUAL -> LogLevel.WARNING
    LogKind.RECEIVED, LogKind.UPLOADING, LogKind.REQUEUED -> LogLevel.INFO
}
