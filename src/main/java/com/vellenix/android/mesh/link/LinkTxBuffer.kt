/*
 * Keeps encoded frames by seq for replay, evicting in insertion order once more than capacity have
 * been stored.
 */
package com.vellenix.android.mesh.link

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Буфер исходящих фреймов по seq для повторной отправки (NACK).
 * Хранит последние [capacity] фреймов.
 */
class LinkTxBuffer(private val capacity: Int = 256) {
    private val frames = ConcurrentHashMap<Int, ByteArray>()
    private val order = ConcurrentLinkedQueue<Int>()

    fun put(seq: Int, encoded: ByteArray) {
        frames[seq] = encoded
        order.add(seq)
        while (order.size > capacity) {
            // Eviction is FIFO by insertion, not by seq value, so the oldest put is removed first.
            val oldest = order.poll() ?: break
            frames.remove(oldest)
        }
    }

    fun get(seq: Int): ByteArray? = frames[seq]

    /** Передаёт в [send] сохранённые фреймы для указанных seq. */
    fun resend(seqs: IntArray, send: (ByteArray) -> Unit) {
        for (s in seqs) {
            // Seqs already evicted or never stored are skipped silently.
            frames[s]?.let(send)
        }
    }
}
