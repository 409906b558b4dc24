/*
 * Computes a CRC-32 over a slice of bytes and returns it as an unsigned value in a Long.
 */
package com.vellenix.android.transport.reliable

import java.util.zip.CRC32

object Crc32 {
    fun crc(bytes: ByteArray, off: Int, len: Int): Long {
        val c = CRC32()
        c.update(bytes, off, len)
        return c.value
    }
}
