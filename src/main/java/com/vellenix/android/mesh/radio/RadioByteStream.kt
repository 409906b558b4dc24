package com.vellenix.android.mesh.radio

/**
 * Platform abstraction over an underlying byte pipe.
 *
 * An [RadioByteStream] is a byte pipe that a transport wraps via
 * [StreamRadioTransport], which tracks readiness itself.
 */
interface RadioByteStream {
    /**
     * Inbound data callback. The transport installs itself here in
     * [StreamRadioTransport] init. Set to null to detach.
     */
    var onRead: ((ByteArray) -> Unit)?

    /** Write [bytes] to the underlying channel. */
    fun write(bytes: ByteArray)

    /** Close the underlying channel. */
    fun close()
}
