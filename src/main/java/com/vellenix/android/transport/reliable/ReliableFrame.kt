/*
 * Builds and parses frames: a 5-byte header holding the flags and a big-endian sequence number, an
 * optional payload, and a trailing CRC-32 over all bytes before it. newData and newAck write the
 * checksum last, and isValid recomputes it to reject damaged or wrongly sized frames.
 */
package com.vellenix.android.transport.reliable

/**
 * Wire framing for the reliable transport.
 *
 * Frame types (first byte):
 *   data:   [flags][seq 4][payload][crc32 4]; flags bit 7 (0x80) = ACK, bit 6 (0x40) = last.
 *   ACK:    [0x80][ackSeq 4][windowSize 2][crc32 4]  — 11 bytes, no payload.
 */
object ReliableFrame {
    const val HEADER = 5          // flags(1) + seq(4)
    const val CRC_LEN = 4
    const val MAX_PAYLOAD = 4096
    /**
     * An empty-payload data frame is 9 bytes, and the largest frame, with 4096 payload bytes, is
     * 4105 bytes.
     */
    const val MIN_DATA_LENGTH = HEADER + CRC_LEN          // header + crc, payload may be empty
    const val MAX_DATA_LENGTH = MAX_PAYLOAD + MIN_DATA_LENGTH
    const val ACK_PAYLOAD = 2                           // windowSize
    const val ACK_LENGTH = HEADER + ACK_PAYLOAD + CRC_LEN // 11

    const val FLAG_ACK = 0x80
    const val FLAG_FIN = 0x40

    /**
     * The flags byte must equal the constant exactly, so 0xC0, with both bits set, counts as
     * neither ACK nor last.
     */
    fun isAck(buf: ByteArray): Boolean = (buf[0].toInt() and 0xff) == FLAG_ACK
    fun isLast(buf: ByteArray): Boolean = (buf[0].toInt() and 0xff) == FLAG_FIN

    fun seq(buf: ByteArray): Int {
        var s = 0
        // Reads bytes 1..4 big-endian, so 00 00 01 02 gives 258; a first byte of 0x80 or more
        // gives a negative Int, which matches what writeSeq stored.
        for (i in 1..4) s = (s shl 8) or (buf[i].toInt() and 0xff)
        return s
    }

    fun writeSeq(buf: ByteArray, seq: Int) {
        buf[1] = (seq ushr 24).toByte()
        buf[2] = (seq ushr 16).toByte()
        buf[3] = (seq ushr 8).toByte()
        buf[4] = seq.toByte()
    }

    fun checksum(buf: ByteArray): Long = readUint32(buf, buf.size - CRC_LEN)

    fun computeChecksum(buf: ByteArray): Long = Crc32.crc(buf, 0, buf.size - CRC_LEN)

    fun writeChecksum(buf: ByteArray, crc: Long) = writeUint32(crc, buf, buf.size - CRC_LEN)

    /**
     * An 11-byte ACK also falls within this size range, so the same check serves both frame types.
     */
    fun isValid(buf: ByteArray): Boolean {
        if (buf.size < MIN_DATA_LENGTH || buf.size > MAX_DATA_LENGTH) return false
        return checksum(buf) == computeChecksum(buf)
    }

    fun payload(buf: ByteArray): ByteArray = buf.copyOfRange(HEADER, buf.size - CRC_LEN)

    fun newData(seq: Int, payload: ByteArray, last: Boolean): ByteArray {
        // A 3-byte payload gives a 12-byte frame: flags at byte 0, seq at 1..4, payload at 5..7,
        // and the CRC of bytes 0..7 at 8..11.
        val buf = ByteArray(payload.size + MIN_DATA_LENGTH)
        buf[0] = if (last) FLAG_FIN.toByte() else 0
        writeSeq(buf, seq)
        System.arraycopy(payload, 0, buf, HEADER, payload.size)
        writeChecksum(buf, computeChecksum(buf))
        return buf
    }

    fun newAck(seq: Int, windowSize: Int): ByteArray {
        val buf = ByteArray(ACK_LENGTH)
        buf[0] = FLAG_ACK.toByte()
        writeSeq(buf, seq)
        // The window size goes big-endian into two bytes and keeps only its low 16 bits, so 300
        // becomes 0x01 0x2C.
        buf[HEADER] = (windowSize ushr 8).toByte()
        buf[HEADER + 1] = windowSize.toByte()
        writeChecksum(buf, computeChecksum(buf))
        return buf
    }

    fun ackWindowSize(buf: ByteArray): Int =
        ((buf[HEADER].toInt() and 0xff) shl 8) or (buf[HEADER + 1].toInt() and 0xff)

    private fun readUint32(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = (v shl 8) or (b[off + i].toLong() and 0xffL)
        return v
    }

    private fun writeUint32(v: Long, b: ByteArray, off: Int) {
        b[off] = (v ushr 24).toByte()
        b[off + 1] = (v ushr 16).toByte()
        b[off + 2] = (v ushr 8).toByte()
        b[off + 3] = v.toByte()
    }
}
