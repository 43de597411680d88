package com.calsarex.camera.net

import android.content.Context
import android.util.Log
import com.calsarex.camera.ftp.FtpProtocol
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The on-phone buffer of received photos: one app-private file per queue id, kept until the
 * upload is confirmed, so a photo survives a crash, a restart or a long time offline.
 *
 * A file is written under a temporary name, synced and renamed, so a half-written spill never
 * carries a queue id. Count and size are kept in memory because the readiness screen reads them
 * while composing.
 */
class SpillStore(context: Context) {
    private val root = context.applicationContext.filesDir
    private val dir = File(root, "spill")
    private val files = AtomicInteger(0)
    private val bytes = AtomicLong(0)

    /** Creates the folder, drops leftovers of interrupted writes and counts what is buffered. */
    suspend fun seed() = withContext(Dispatchers.IO) {
        dir.mkdirs()
        dir.listFiles()?.filter { it.name.endsWith(TMP) }?.forEach { it.delete() }
        val spills = dir.listFiles()?.filter { it.isFile }.orEmpty()
        files.set(spills.size)
        bytes.set(spills.sumOf { it.length() })
    }

    fun count(): Int = files.get()

    fun totalBytes(): Long = bytes.get()

    /** What the buffer could hold: what it holds plus the free space beside it. */
    fun capacityBytes(): Long = totalBytes() + root.usableSpace

    /**
     * Streams [input] into the spill for [id] while hashing it. Returns null, keeping nothing,
     * once more than [maxBytes] arrive or when [sizeHint] already says so. Read and write
     * failures are thrown after the partial file is removed.
     */
    internal suspend fun putStream(
        id: String,
        input: FtpProtocol.ObservedInputStream,
        maxBytes: Long,
        sizeHint: Long,
    ): SpilledStream? = withContext(Dispatchers.IO) {
        if (sizeHint > maxBytes) return@withContext null
        dir.mkdirs()
        val temp = File(dir, id + TMP)
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            FileOutputStream(temp).use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                    if (total > maxBytes) {
                        temp.delete()
                        return@withContext null
                    }
                    digest.update(buffer, 0, n)
                    out.write(buffer, 0, n)
                }
                out.flush()
                // On disk before the rename, or a crash could leave a named but partial spill.
                out.fd.sync()
            }
            if (!temp.renameTo(File(dir, id))) throw IOException("spill rename failed")
        } catch (t: Throwable) {
            temp.delete()
            throw t
        }
        files.incrementAndGet()
        bytes.addAndGet(total)
        SpilledStream(total, digest.digest().joinToString("") { "%02x".format(it) })
    }

    /** The spilled bytes of [id], or null when there are none. */
    fun open(id: String): InputStream? = File(dir, id).takeIf { it.isFile }?.inputStream()

    fun delete(id: String) {
        val file = File(dir, id)
        val length = file.length()
        if (file.delete()) {
            files.decrementAndGet()
            bytes.addAndGet(-length)
        } else if (file.exists()) {
            Log.w(TAG, "spill delete failed")
        }
    }

    /** Queue ids that have a complete spill. */
    fun ids(): Set<String> =
        dir.listFiles()?.filter { it.isFile && !it.name.endsWith(TMP) }?.mapTo(HashSet()) { it.name }.orEmpty()

    private companion object {
        const val TAG = "SpillStore"
        const val TMP = ".tmp"
    }
}
