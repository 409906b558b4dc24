/*
 * Sent with each message: the sender's ratchet key, previous chain length and message number.
 */
package com.vellenix.android.core.crypto

data class RatchetHeader(val dh: ByteArray, val pn: Int, val n: Int)
