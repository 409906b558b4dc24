/*
 * Serializes a LinkFrame to its big-endian layout with a trailing CRC and parses it back. decode
 * returns null for malformed input instead of throwing. decode reads the fields in the order
 * encode writes them, and checks that enough bytes remain before each variable-length read.
 */
package com.vellenix.android.mesh.link

import com.vellenix.android.transport.reliable.Crc32
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Кодек унифицированного бинарного фрейма [LinkFrame].
 */
object LinkFrameCodec {

    private const val HEADER_LEN = 4 + 1 + 1 + 1 + 1 + 4 + 1 + 1 + 4 // = 18
    private const val CRC_LEN = 4
    private const val MIN_LEN = HEADER_LEN + CRC_LEN // 22

    fun encode(frame: LinkFrame): ByteArray {
        val srcBytes = frame.src.toByteArray(Charsets.UTF_8)
        val dstBytes = frame.dst.toByteArray(Charsets.UTF_8)
        val payload = frame.payload

        // Example: src "ab", an empty dst and a 3-byte payload give 18 + 2 + 0 + 3 + 4 = 27 bytes,
        // with the CRC over the first 23.
        val total = HEADER_LEN + srcBytes.size + dstBytes.size + payload.size + CRC_LEN
        val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)

        buf.putInt(LinkFrame.MAGIC)
        buf.put(LinkFrame.VERSION.toByte())
        buf.put(frame.type.toByte())
        buf.put(frame.flags.toByte())
        buf.put(frame.ttl.toByte())
        buf.putInt(frame.seq)
        buf.put(srcBytes.size.toByte())
        buf.put(srcBytes)
        buf.put(dstBytes.size.toByte())
        buf.put(dstBytes)
        buf.putInt(payload.size)
        buf.put(payload)

        // array() returns the buffer's backing array rather than a copy, so the CRC written by the
        // putInt below still lands in packed.
        val packed = buf.array()
        val crcCoveredLen = total - CRC_LEN
        val crc = Crc32.crc(packed, 0, crcCoveredLen).toInt()
        buf.putInt(crc)

        return packed
    }

    fun decode(bytes: ByteArray): LinkFrame? {
        if (bytes.size < MIN_LEN) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)

        if (buf.int != LinkFrame.MAGIC) return null
        val version = buf.get().toInt() and 0xFF
        if (version != LinkFrame.VERSION) return null

        val type = buf.get().toInt() and 0xFF
        val flags = buf.get().toInt() and 0xFF
        val ttl = buf.get().toInt() and 0xFF
        val seq = buf.int

        val srcLen = buf.get().toInt() and 0xFF
        // After srcLen, the src bytes must be followed by at least the dstLen byte, the 4-byte
        // payloadLen and the 4-byte CRC, hence srcLen + 9.
        if (srcLen < 0 || buf.remaining() < srcLen + 9) return null
        val srcBytes = ByteArray(srcLen).also { buf.get(it) }

        val dstLen = buf.get().toInt() and 0xFF
        if (buf.remaining() < dstLen + 4 + 4) return null
        val dstBytes = ByteArray(dstLen).also { buf.get(it) }

        val payloadLen = buf.int
        // payloadLen is read as a signed Int, so a length with the top bit set comes out negative
        // and is rejected here. The CRC is taken off the remaining count, as adding it to a length
        // near Int.MAX_VALUE would overflow.
        if (payloadLen < 0 || buf.remaining() - CRC_LEN < payloadLen) return null
        val payload = ByteArray(payloadLen).also { buf.get(it) }

        val expectedCrc = buf.int
        // The stored CRC is read just after the payload, while this one covers all but the input's
        // last four bytes. For input that ends at its CRC, both refer to the same span.
        val crcCoveredLen = bytes.size - CRC_LEN
        val actualCrc = Crc32.crc(bytes, 0, crcCoveredLen).toInt()
        if (expectedCrc != actualCrc) return null

        return LinkFrame(
            type = type,
            flags = flags,
            ttl = ttl,
            seq = seq,
            src = String(srcBytes, Charsets.UTF_8),
            dst = String(dstBytes, Charsets.UTF_8),
            payload = payload,
        )
    }
}
