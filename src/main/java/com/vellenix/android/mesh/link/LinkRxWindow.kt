/*
 * Tracks which incoming seqs have arrived within a window of capacity positions starting at
 * baseSeq. missing() then lists the gaps up to the highest seq seen.
 */
package com.vellenix.android.mesh.link

import java.util.BitSet

/**
 * Скользящее окно входящих seq для NACK-логики.
 *
 * Под капотом — BitSet от baseSeq до baseSeq+capacity. Если seq выходит за окно, окно сдвигается вперёд.
 *
 * missing() → массив seq, которые мы ждали, но не получили.
 */
class LinkRxWindow(private val capacity: Int = 256) {
    private var baseSeq: Int = -1
    private val received = BitSet(capacity)
    private var maxSeq: Int = -1

    fun onFrame(seq: Int) {
        // бутстрап: первое увиденное seq становится baseSeq
        if (baseSeq < 0) {
            baseSeq = seq
            maxSeq = seq
            received.set(0)
            return
        }

        if (seq > maxSeq) maxSeq = seq

        val rel = seq - baseSeq
        if (rel < 0) return // старее baseSeq — игнорируем
        if (rel < capacity) {
            received.set(rel)
            return
        }

        // rel >= capacity → сдвигаем окно так, чтобы rel стал capacity-1
        val shift = rel - capacity + 1
        baseSeq += shift
        // сдвигаем bits к началу окна, освободившийся хвост очищаем
        for (i in 0 until capacity - shift) {
            // Copying upward is safe because each source index i + shift is read before any write
            // reaches it. When shift ≥ capacity this loop is skipped, and the next one clears
            // everything.
            if (received[i + shift]) received.set(i) else received.clear(i)
        }
        for (i in maxOf(capacity - shift, 0) until capacity) received.clear(i)
        received.set(capacity - 1)
    }

    /** Массив пропущенных (по bitset) seq с baseSeq до min(baseSeq+capacity-1, maxSeq). */
    fun missing(): IntArray {
        if (baseSeq < 0) return IntArray(0)
        val end = minOf(capacity - 1, maxSeq - baseSeq)
        val out = ArrayList<Int>()
        for (i in 0..end) {
            if (!received[i]) out += baseSeq + i
        }
        return out.toIntArray()
    }
}
