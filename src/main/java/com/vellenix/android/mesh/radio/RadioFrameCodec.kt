package com.vellenix.android.mesh.radio

/**
 * Wire framing for [RadioByteStream] transports.
 *
 * Layout:
 * ```
 * +----+----+----+----+----------------+----+----+
 * | M  | L  | hi | lo |    payload     | hi | lo |
 * +----+----+----+----+----------------+----+----+
 *    0x4D, 0x4C             N bytes      CRC16
 * ```
 *
 * - The magic header `"ML"` (0x4D, 0x4C) lets a decoder resynchronise after
 *   dropped or corrupt bytes.
 * - Length is big-endian uint16, capped at 32 KiB per frame.
 * - CRC-16/MODBUS over the payload guards against bit rot. On mismatch the
 *   decoder skips one byte of input so the next pass can resync on the
 *   magic header.
 *
 * Stream transports must call [encode] before writing into the byte pipe
 * and feed every inbound chunk into the buffer + [decode] to extract
 * complete frames.
 */
object RadioFrameCodec {

    private const val HEADER_MAGIC_0: Int = 0x4D
    private const val HEADER_MAGIC_1: Int = 0x4C
    private const val HEADER_LEN: Int = 2 + 2 // magic + length
    private const val FOOTER_LEN: Int = 2     // CRC16
    internal const val MAX_PAYLOAD: Int = 32 * 1024 // 32 KiB cap on a frame payload

    /**
     * Build a length-prefixed + CRC-protected envelope around [payload].
     * Throws [IllegalArgumentException] if [payload] exceeds [MAX_PAYLOAD].
     */
    fun encode(payload: ByteArray): ByteArray {
        require(payload.size <= MAX_PAYLOAD) { "payload too large: ${payload.size}" }
        val out = ByteArray(HEADER_LEN + payload.size + FOOTER_LEN)
        out[0] = HEADER_MAGIC_0.toByte()
        out[1] = HEADER_MAGIC_1.toByte()
        out[2] = ((payload.size ushr 8) and 0xFF).toByte()
        out[3] = (payload.size and 0xFF).toByte()
        payload.copyInto(out, destinationOffset = HEADER_LEN)
        val crc = crc16(payload)
        out[HEADER_LEN + payload.size] = ((crc ushr 8) and 0xFF).toByte()
        out[HEADER_LEN + payload.size + 1] = (crc and 0xFF).toByte()
        return out
    }

    /**
     * Parse one or more frames from [buffer]. Returns the extracted payloads
     * plus any unconsumed tail bytes the caller should retain for the next
     * call.
     */
    fun decode(buffer: ByteArray): Pair<List<ByteArray>, ByteArray> {
        val payloads = mutableListOf<ByteArray>()
        var cursor = 0
        while (cursor + HEADER_LEN + FOOTER_LEN <= buffer.size) {
            // Sync on magic.
            if (buffer[cursor] != HEADER_MAGIC_0.toByte() ||
                buffer[cursor + 1] != HEADER_MAGIC_1.toByte()
            ) {
                cursor += 1
                continue
            }
            val length = ((buffer[cursor + 2].toInt() and 0xFF) shl 8) or
                (buffer[cursor + 3].toInt() and 0xFF)
            if (length > MAX_PAYLOAD) {
                // Corrupt length — skip one byte and re-sync.
                cursor += 1
                continue
            }
            val frameEnd = cursor + HEADER_LEN + length + FOOTER_LEN
            if (frameEnd > buffer.size) {
                // Partial frame; wait for more bytes.
                break
            }
            val payload = buffer.copyOfRange(cursor + HEADER_LEN, cursor + HEADER_LEN + length)
            val crcHigh = buffer[cursor + HEADER_LEN + length].toInt() and 0xFF
            val crcLow = buffer[cursor + HEADER_LEN + length + 1].toInt() and 0xFF
            val expected = (crcHigh shl 8) or crcLow
            val actual = crc16(payload)
            if (expected != actual) {
                cursor += 1
                continue
            }
            payloads.add(payload)
            cursor = frameEnd
        }
        return payloads to buffer.copyOfRange(cursor, buffer.size)
    }

    /** CRC-16/MODBUS — polynomial 0xA001 reflected. */
    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 0x01
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0xA001
            }
        }
        return crc and 0xFFFF
    }
}
