package com.calsarex.camera.ptp

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Camera access shared by backends; members with bodies are defaults that a backend may keep.
 */
interface PtpReader {
    /** The camera's `GetDeviceInfo`, or null when the backend has none. */
    fun getDeviceInfo(): PtpDeviceInfo? = null

    @Throws(IOException::class, InterruptedException::class)
    fun openSession()

    /** Post-discovery setup run before enumeration; does nothing by default. */
    @Throws(IOException::class, InterruptedException::class)
    fun prepareForEnumeration(info: PtpDeviceInfo?) {}

    /**
     * Prepare a backend for realtime transfer from the plain PTP handles. By
     * default [plainHandles] are returned unchanged.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun prepareRealtime(info: PtpDeviceInfo?, plainHandles: LongArray): LongArray =
        plainHandles

    fun closeSession()

    /** Object handles as returned by the camera. */
    fun getObjectHandles(): LongArray

    @Throws(IOException::class, InterruptedException::class)
    fun getObjectInfo(handle: Long): PtpObjectInfo

    @Throws(IOException::class, InterruptedException::class)
    fun getObject(handle: Long): ByteArray

    /** Read an object of a known size; by default the size is ignored. */
    @Throws(IOException::class, InterruptedException::class)
    fun getObject(handle: Long, expectedSizeBytes: Long): ByteArray = getObject(handle)

    /** Read a realtime-priority object; by default the sized bulk read. */
    @Throws(IOException::class, InterruptedException::class)
    fun getRealtimeObject(handle: Long, objectSizeBytes: Long): ByteArray =
        getObject(handle, objectSizeBytes)

    /**
     * Open an object as a stream. The default reads the whole object into
     * memory and therefore rejects objects larger than 4 MiB.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun openObjectStream(
        handle: Long,
        objectSizeBytes: Long,
        realtimeEligible: Boolean,
    ): InputStream {
        // 4 MiB is 4,194,304 bytes; an object of exactly that size is accepted, and a larger one
        // fails before any transfer.
        if (objectSizeBytes > 4_194_304L) {
            throw IOException("camera does not support bounded large-object transfer")
        }
        // The whole object is in memory before the stream is returned, so it reports no error
        // mid-read.
        val bytes = if (realtimeEligible) getRealtimeObject(handle, objectSizeBytes)
        else getObject(handle, objectSizeBytes)
        // Without overrides, both branches end in getObject(handle, objectSizeBytes).
        return ByteArrayInputStream(bytes)
    }

    fun getThumb(handle: Long): ByteArray?

    /** Poll for one camera event. */
    @Throws(PtpIpPartialReadException::class)
    fun pollEvent(timeoutMs: Int): PtpEvent?

    /** Camera capability; [CameraCapabilities.UNKNOWN] by default. */
    val capability: CameraCapability get() = CameraCapabilities.UNKNOWN

    /** Camera battery level in percent, or null when unknown. */
    fun cameraBatteryPercent(): Int? = null

    /** Sony's object-in-memory value, or null when not reported. */
    fun sonyObjectInMemory(): Int? = null

    /** Camera identity, or null when the backend cannot provide one. */
    val deviceIdentity: CameraIdentity? get() = null

    /** Latest Canon EOS event state, or null. */
    fun getCanonEvents(): PtpParse.CanonEvents? = null

    fun close()
}
