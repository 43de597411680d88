/*
 * Keeps every upload record in an insertion-ordered map, along with per-event tallies of finished
 * records and per-event hashes of uploaded content, all guarded by one mutex. Each mutator changes
 * memory first, then rewrites the whole ledger file. If that write fails, it restores the prior
 * in-memory values and returns false. After a successful change the NEEDS_MANUAL and
 * EVENT_INACTIVE subsets are republished as StateFlows. Mutators write whatever is in memory, so
 * any call before load replaces the file's contents. Once quarantined, every mutator except clear
 * refuses with false.
 */
package com.calsarex.camera.net

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Single source of truth for everything the phone has to deliver. Persisted
 * through a temp file, fsync and rename, so an interrupted write leaves the
 * previous ledger file in place.
 */
class UploadLedger(private val file: File) {
    /**
     * Resolves the ledger under the application context's files directory, so the path does not
     * depend on which Context is passed.
     */
    constructor(context: Context) : this(File(context.applicationContext.filesDir, "upload_ledger.json"))

    /**
     * Result of load: QUARANTINED means the file was not applied and mutators will refuse until
     * clear is called.
     */
    enum class LoadStatus { LOADED, QUARANTINED }

    /**
     * Marker file next to the ledger. Its mere existence at load time puts the ledger in
     * quarantine, whatever its contents.
     */
    private val quarantineFile = File(file.parentFile, file.name + ".quarantine")
    /**
     * Set only by load and reset only by clear. While true, every other mutator returns false
     * without touching memory or disk.
     */
    private var quarantined = false

    companion object {
        /**
         * Reserved record id for the synthetic warning. Any real record with this id would be
         * overwritten by it during quarantine.
         */
        private const val RECOVERY_WARNING_ID = "recovery-journal-quarantined"

        /**
         * States are plain strings compared with ==. setState and setStateBatch store any string
         * given, and no transition order is enforced.
         */
        const val STAGING = "STAGING"
        const val PENDING = "PENDING"
        const val UPLOADING = "UPLOADING"
        const val UPLOADED = "UPLOADED"
        const val SKIPPED = "SKIPPED"
        const val NEEDS_MANUAL = "NEEDS_MANUAL"
        /** Upload needs authentication before it can continue. */
        const val AUTH_REQUIRED = "AUTH_REQUIRED"
        /** Event is inactive; not yet acknowledged. */
        const val EVENT_INACTIVE = "EVENT_INACTIVE"
        /** Acknowledged inactive-event record; kept until retried or removed. */
        const val EVENT_INACTIVE_ACKNOWLEDGED = "EVENT_INACTIVE_ACKNOWLEDGED"
        const val TAG = "UploadLedger"
    }

    /**
     * ignoreUnknownKeys lets extra keys in the stored JSON be skipped. encodeDefaults writes
     * fields even when they hold default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Mutex is not reentrant. The *Locked helpers run inside the caller's withLock and must never
     * call a public method of this class.
     */
    private val lock = Mutex()
    /**
     * Replacing an existing key keeps its original position, so filtered lists and the persisted
     * array follow first-insertion order.
     */
    private val records = LinkedHashMap<String, PendingRecord>()
    /** Per-event counts of uploaded/failed/skipped records. */
    private val tallies = LinkedHashMap<String, LedgerTally>()
    /** Per-event content hashes of records completed as UPLOADED. */
    private val originHashes = LinkedHashMap<String, LinkedHashSet<String>>()

    /**
     * Recomputed only by publishLocked, so observers never see a change that was rolled back.
     */
    private val _needsManual = MutableStateFlow<List<PendingRecord>>(emptyList())
    val needsManual: StateFlow<List<PendingRecord>> = _needsManual.asStateFlow()

    private val _eventInactive = MutableStateFlow<List<PendingRecord>>(emptyList())
    val eventInactive: StateFlow<List<PendingRecord>> = _eventInactive.asStateFlow()

    /**
     * Clears memory before reading, so calling load again reloads from disk rather than merging.
     */
    suspend fun load(): LoadStatus = lock.withLock {
        records.clear()
        tallies.clear()
        originHashes.clear()
        // Checked before the file is read: with a marker present, the ledger file is not parsed at
        // all and memory holds only the warning record.
        if (quarantineFile.exists()) {
            quarantined = true
            addRecoveryWarningLocked()
            publishLocked()
            return@withLock LoadStatus.QUARANTINED
        }
        if (file.exists()) {
            // readText sits outside runCatching, so an I/O error here propagates out of load
            // instead of quarantining.
            val text = file.readText()
            // Tries the object format first. Only if that throws is the text parsed as a bare
            // record array with empty tallies and hashes.
            val parsed = runCatching { json.decodeFromString(LedgerDocument.serializer(), text) }
                // Fallback: a ledger stored as a bare array of records.
                .recoverCatching {
                    LedgerDocument(records = json.decodeFromString(ListSerializer(PendingRecord.serializer()), text))
                }
            // Reached only when both formats fail to parse. The unreadable ledger file is kept on
            // disk for manual recovery.
            parsed.exceptionOrNull()?.let { failure ->
                Log.e(TAG, "ledger load failed; preserving spill for manual recovery", failure)
                // The marker keeps the ledger quarantined across restarts; the ledger file itself is left untouched.
                quarantined = true
                // createNewFile failing is only logged. In that case the quarantine lasts for this
                // process and is not seen by the next load.
                runCatching { quarantineFile.createNewFile() }
                    .onFailure { Log.e(TAG, "ledger quarantine marker failed", it) }
                addRecoveryWarningLocked()
                publishLocked()
                return@withLock LoadStatus.QUARANTINED
            }
            val document = parsed.getOrThrow()
            // With duplicate ids in the file, the later record wins but keeps the earlier one's
            // position.
            document.records.forEach { record -> records[record.id] = record }
            tallies.putAll(document.tallies)
            document.originHashes.forEach { (eventId, hashes) -> originHashes[eventId] = LinkedHashSet(hashes) }
        }
        publishLocked()
        LoadStatus.LOADED
    }

    /**
     * Lives only in memory: mutators refuse while quarantined, so this record is never written to
     * the file, and clear is the only thing that removes it.
     */
    private fun addRecoveryWarningLocked() {
        records[RECOVERY_WARNING_ID] = PendingRecord(
            id = RECOVERY_WARNING_ID,
            eventId = "",
            filename = "Encrypted camera recovery buffer",
            contentType = "",
            sizeBytes = 0,
            source = "",
            state = NEEDS_MANUAL,
            createdAt = System.currentTimeMillis(),
            reason = "Recovery journal is unreadable. Buffered photos were preserved; do not clear app data and re-send affected shots from the camera.",
            reasonCode = "recovery_journal",
        )
    }

    /**
     * The only exit from quarantine. It empties memory and resets the flag even when deletion
     * fails. File.delete reports failure by returning false, so false here comes only from a
     * thrown exception.
     */
    suspend fun clear(): Boolean = lock.withLock {
        records.clear()
        tallies.clear()
        originHashes.clear()
        val removed = runCatching {
            file.delete()
            quarantineFile.delete()
            true
        }.getOrElse {
            Log.e(TAG, "ledger clear failed", it)
            false
        }
        quarantined = false
        publishLocked()
        removed
    }

    /**
     * Writes the full document to a sibling .tmp file, fsyncs it and renames it over the ledger.
     * Any Throwable becomes false, which callers use to undo their in-memory change.
     */
    private fun persistLocked(): Boolean {
        return try {
            val temp = File(file.parentFile, file.name + ".tmp")
            // Converts the hash sets to lists for serialization. Tallies are passed as the live
            // map.
            val exposedOrigins = originHashes.mapValues { it.value.toList() }
            val document = LedgerDocument(
                records = records.values.toList(),
                tallies = tallies,
                originHashes = exposedOrigins,
            )
            val bytes = json.encodeToString(LedgerDocument.serializer(), document).toByteArray(Charsets.UTF_8)
            FileOutputStream(temp).use { out ->
                out.write(bytes)
                out.flush()
                // The sync runs before the rename so the renamed file's bytes are already on disk.
                out.fd.sync()
            }
            // renameTo signals failure by returning false. The temp file is removed and the
            // failure converted into the catch path.
            if (!temp.renameTo(file)) {
                temp.delete()
                throw IllegalStateException("ledger atomic rename failed")
            }
            true
        } catch (t: Throwable) {
            // Failures are logged and reported to the caller as false.
            Log.e(TAG, "ledger persist failed", t)
            false
        }
    }

    /**
     * Rebuilds both lists from scratch each time. recordSkipped does not call this, since tallies
     * are not part of either flow.
     */
    private fun publishLocked() {
        _needsManual.value = records.values.filter { it.state == NEEDS_MANUAL }
        _eventInactive.value = records.values.filter { it.state == EVENT_INACTIVE }
    }

    /**
     * Upsert: an existing id is overwritten, and on a failed write the earlier record, or absence,
     * is restored.
     */
    suspend fun add(record: PendingRecord): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val previous = records.put(record.id, record)
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            if (previous == null) records.remove(record.id) else records[record.id] = previous
            false
        }
    }

    suspend fun remove(id: String): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        // A missing id counts as success without writing the file.
        val previous = records.remove(id) ?: return@withLock true
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            records[id] = previous
            false
        }
    }

    suspend fun find(id: String): PendingRecord? = lock.withLock { records[id] }

    /**
     * Includes UPLOADING, so records left mid-upload are still returned here.
     */
    suspend fun pending(): List<PendingRecord> = lock.withLock { records.values.filter { it.state == PENDING || it.state == UPLOADING } }

    suspend fun staging(): List<PendingRecord> = lock.withLock { records.values.filter { it.state == STAGING } }

    suspend fun allIds(): Set<String> = lock.withLock { records.keys.toSet() }

    suspend fun authRequired(): List<PendingRecord> = lock.withLock { records.values.filter { it.state == AUTH_REQUIRED } }

    suspend fun inactiveEvent(): List<PendingRecord> = lock.withLock { records.values.filter { it.state == EVENT_INACTIVE } }

    suspend fun inactiveForEvent(eventId: String): List<PendingRecord> = lock.withLock {
        records.values.filter { it.eventId == eventId && (it.state == EVENT_INACTIVE || it.state == EVENT_INACTIVE_ACKNOWLEDGED) }
    }

    suspend fun outstandingForEvent(eventId: String): List<PendingRecord> = lock.withLock {
        records.values.filter { it.eventId == eventId }
    }

    suspend fun phoneOriginHashes(eventId: String): Set<String> = lock.withLock {
        originHashes[eventId]?.toSet().orEmpty()
    }

    /**
     * Combines finished counts from the tally with live record counts. Example: tally uploaded 3,
     * skipped 1, failed 2, plus records 2 PENDING, 1 UPLOADING and 1 AUTH_REQUIRED gives queued 2,
     * uploading 1, blocked 1. The first argument is 3+1+2+2+1+1 = 10 and the fifth is 2+1 = 3.
     * Records in EVENT_INACTIVE_ACKNOWLEDGED are not counted as live, since acknowledgment already
     * added them to tally.failed.
     */
    suspend fun summary(eventId: String?): LedgerSummary = lock.withLock {
        // Null or blank event ids yield the default summary.
        if (eventId.isNullOrBlank()) return@withLock LedgerSummary()
        val active = records.values.filter { it.eventId == eventId }
        val tally = tallies[eventId] ?: LedgerTally()
        val queued = active.count { it.state == STAGING || it.state == PENDING }
        val uploading = active.count { it.state == UPLOADING }
        val blocked = active.count { it.state == NEEDS_MANUAL || it.state == AUTH_REQUIRED || it.state == EVENT_INACTIVE }
        return@withLock LedgerSummary(
            tally.uploaded + tally.skipped + tally.failed + queued + uploading + blocked,
            queued,
            uploading,
            tally.uploaded,
            tally.failed + blocked,
            tally.skipped,
            blocked,
        )
    }

    /**
     * A null reason or reasonCode keeps the stored value, so this method cannot clear them.
     * Unknown ids return false.
     */
    suspend fun setState(id: String, state: String, reason: String? = null, reasonCode: String? = null): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val current = records[id] ?: return@withLock false
        records[id] = current.copy(
            state = state,
            reason = reason ?: current.reason,
            reasonCode = reasonCode ?: current.reasonCode,
        )
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            records[id] = current
            false
        }
    }

    /** Applies one state and reason to all given ids; rolls back if persisting fails. */
    suspend fun setStateBatch(ids: Set<String>, state: String, reason: String? = null): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        if (ids.isEmpty()) return@withLock true
        // Snapshot used both to detect whether anything changed, compared with map equality, and
        // to roll back.
        val before = LinkedHashMap(records)
        // Unlike setState, reason is always overwritten, so null clears it. reasonCode is left as
        // is, and unknown ids are skipped silently.
        ids.forEach { id -> records[id]?.let { current -> records[id] = current.copy(state = state, reason = reason) } }
        // The file is written only when the map differs, so an all-unknown or no-op batch returns
        // true with no disk access.
        if (records != before && !persistLocked()) {
            records.clear()
            records.putAll(before)
            false
        } else {
            publishLocked()
            true
        }
    }

    /** Removes a finished record and counts it in its event's tally. */
    suspend fun complete(id: String, state: String): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        // A missing id returns false, unlike remove, which treats it as success.
        val previous = records.remove(id) ?: return@withLock false
        val previousTally = tallies[previous.eventId]
        // Copied because add below mutates the same set in place, and rollback needs the prior
        // contents.
        val previousOrigins = originHashes[previous.eventId]?.toSet()
        // Records with a blank event id are removed without being counted anywhere.
        if (previous.eventId.isNotBlank()) {
            val base = previousTally ?: LedgerTally()
            // Any state other than UPLOADED or SKIPPED is counted as failed.
            tallies[previous.eventId] = when (state) {
                UPLOADED -> base.copy(uploaded = base.uploaded + 1)
                SKIPPED -> base.copy(skipped = base.skipped + 1)
                else -> base.copy(failed = base.failed + 1)
            }
            if (state == UPLOADED) {
                // Only UPLOADED completions with a non-blank hash are remembered for
                // phoneOriginHashes.
                previous.contentHash?.takeIf(String::isNotBlank)?.let {
                    originHashes.getOrPut(previous.eventId) { LinkedHashSet() }.add(it)
                }
            }
        }
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            records[id] = previous
            if (previousTally == null) tallies.remove(previous.eventId) else tallies[previous.eventId] = previousTally
            if (previousOrigins == null) originHashes.remove(previous.eventId) else originHashes[previous.eventId] = LinkedHashSet(previousOrigins)
            false
        }
    }

    /** Counts a skip in an event's tally without touching any record. */
    suspend fun recordSkipped(id: String): Boolean = lock.withLock {
        // The argument is used directly as the tally key, the event id. No record is looked up or
        // removed.
        if (quarantined || id.isBlank()) return@withLock false
        val before = tallies[id]
        val base = before ?: LedgerTally()
        tallies[id] = base.copy(skipped = base.skipped + 1)
        if (persistLocked()) true else {
            if (before == null) tallies.remove(id) else tallies[id] = before
            false
        }
    }

    /**
     * Same upsert-with-rollback path as add.
     */
    suspend fun replace(record: PendingRecord): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val previous = records.put(record.id, record)
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            if (previous == null) records.remove(record.id) else records[record.id] = previous
            false
        }
    }

    /**
     * Only records in one of the two inactive states can be removed here. Others return false
     * unchanged.
     */
    suspend fun removeIfInactive(id: String): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val target = records[id] ?: return@withLock false
        if (target.state != EVENT_INACTIVE && target.state != EVENT_INACTIVE_ACKNOWLEDGED) return@withLock false
        val beforeTally = tallies[target.eventId]
        val beforeOrigins = originHashes[target.eventId]?.toSet()
        records.remove(id)
        if (target.eventId.isNotBlank()) {
            // Undoes the failed count that acknowledgeInactiveEvent added, floored at 0.
            if (target.state == EVENT_INACTIVE_ACKNOWLEDGED) {
                val current = tallies[target.eventId] ?: LedgerTally()
                tallies[target.eventId] = current.copy(failed = (current.failed - 1).coerceAtLeast(0))
            }
            // Drop the event's tally and hashes once it has no records left.
            if (records.values.none { it.eventId == target.eventId }) {
                tallies.remove(target.eventId)
                originHashes.remove(target.eventId)
            }
        }
        if (persistLocked()) {
            publishLocked()
            true
        } else {
            records[id] = target
            if (beforeTally == null) tallies.remove(target.eventId) else tallies[target.eventId] = beforeTally
            if (beforeOrigins == null) originHashes.remove(target.eventId) else originHashes[target.eventId] = LinkedHashSet(beforeOrigins)
            false
        }
    }

    /**
     * While quarantined this returns false, so the recovery warning record survives until clear.
     */
    suspend fun clearNeedsManual(): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val previous = records.toMap()
        val previousTallies = tallies.toMap()
        // Each NEEDS_MANUAL record with an event id adds one failed before it is dropped. Records
        // with a blank event id are dropped uncounted.
        records.values.filter { it.state == NEEDS_MANUAL }.forEach { record ->
            if (record.eventId.isNotBlank()) {
                val tally = tallies[record.eventId] ?: LedgerTally()
                tallies[record.eventId] = tally.copy(failed = tally.failed + 1)
            }
        }
        records.values.removeAll { it.state == NEEDS_MANUAL }
        // originHashes is not modified here, so only records and tallies need snapshots.
        if (records != previous && !persistLocked()) {
            records.clear()
            records.putAll(previous)
            tallies.clear()
            tallies.putAll(previousTallies)
            false
        } else {
            publishLocked()
            true
        }
    }

    /** Requeues the given inactive records of one event as PENDING, clearing their reason. */
    suspend fun retryInactiveEvent(eventId: String, ids: Set<String>): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        if (ids.isEmpty()) return@withLock true
        val previous = records.toMap()
        val previousTallies = tallies.toMap()
        // Iterates over a copied list, so replacing entries in the map does not disturb the loop.
        records.values.toList().forEach { record ->
            if (
                record.eventId == eventId &&
                record.id in ids &&
                (record.state == EVENT_INACTIVE || record.state == EVENT_INACTIVE_ACKNOWLEDGED)
            ) {
                /**
                 * Only acknowledged records were added to failed, so only they are subtracted.
                 */
                if (record.state == EVENT_INACTIVE_ACKNOWLEDGED && eventId.isNotBlank()) {
                    val tally = tallies[eventId] ?: LedgerTally()
                    tallies[eventId] = tally.copy(failed = (tally.failed - 1).coerceAtLeast(0))
                }
                /**
                 * reason and reasonCode are cleared so a requeued record carries no stale blocking
                 * reason.
                 */
                records[record.id] = record.copy(state = PENDING, reason = null, reasonCode = null)
            }
        }
        if (records != previous && !persistLocked()) {
            records.clear()
            records.putAll(previous)
            tallies.clear()
            tallies.putAll(previousTallies)
            false
        } else {
            publishLocked()
            true
        }
    }

    /**
     * Acts on every event at once. Each EVENT_INACTIVE record becomes acknowledged and adds one
     * failed to its event's tally. summary counts EVENT_INACTIVE as blocked but not the
     * acknowledged state, so each record is counted once either way.
     */
    suspend fun acknowledgeInactiveEvent(): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val previous = records.toMap()
        val previousTallies = tallies.toMap()
        records.values.filter { it.state == EVENT_INACTIVE }.forEach { record ->
            records[record.id] = record.copy(state = EVENT_INACTIVE_ACKNOWLEDGED)
            if (record.eventId.isNotBlank()) {
                val tally = tallies[record.eventId] ?: LedgerTally()
                tallies[record.eventId] = tally.copy(failed = tally.failed + 1)
            }
        }
        if (records != previous && !persistLocked()) {
            records.clear()
            records.putAll(previous)
            tallies.clear()
            tallies.putAll(previousTallies)
            false
        } else {
            publishLocked()
            true
        }
    }

    /** Puts every UPLOADING record back to PENDING. */
    suspend fun resetStuckUploading(): Boolean = lock.withLock {
        if (quarantined) return@withLock false
        val previous = records.toMap()
        records.values.toList().forEach { record ->
            if (record.state == UPLOADING) records[record.id] = record.copy(state = PENDING)
        }
        if (records != previous && !persistLocked()) {
            records.clear()
            records.putAll(previous)
            false
        } else {
            publishLocked()
            true
        }
    }
}
