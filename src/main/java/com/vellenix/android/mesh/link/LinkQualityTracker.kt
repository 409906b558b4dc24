/*
 * Keeps a smoothed round-trip time and loss rate per peer from ping traffic, in concurrent maps
 * keyed by endpoint id. onPingSent stores a send timestamp, and onPongReceived consumes it for the
 * same seq to time a round trip. onPingReceived compares each incoming seq with the last one seen
 * from that peer.
 */
package com.vellenix.android.mesh.link

import java.util.concurrent.ConcurrentHashMap

/**
 * Метрик-трекер качества линка.
 *
 * Считает RTT по парам Ping/Pong с одинаковым seq и loss-rate по пропускам seq
 * во входящих Ping.
 */
class LinkQualityTracker {
    @Volatile var onLog: ((String) -> Unit)? = null

    /** endpointId → сглаженный RTT, мс */
    private val rttMs = ConcurrentHashMap<String, Long>()
    private val lossRate = ConcurrentHashMap<String, Float>()
    private val lastSeq = ConcurrentHashMap<String, Int>()

    /** Pending Ping по endpointId → seq → timestampMs (для RTT). */
    private val pendingPing = ConcurrentHashMap<String, ConcurrentHashMap<Int, Long>>()

    /** Сохранить Ping cookie при отправке. */
    fun onPingSent(endpointId: String, seq: Int) {
        pendingPing.getOrPut(endpointId) { ConcurrentHashMap() }[seq] = System.currentTimeMillis()
    }

    /** Сопоставить Pong с pending Ping → выставить RTT. */
    fun onPongReceived(endpointId: String, seq: Int) {
        // A pong with no stored ping, or one already matched, is ignored.
        val sent = pendingPing[endpointId]?.remove(seq) ?: return
        val rtt = System.currentTimeMillis() - sent
        // EMA: rtt_avg = (rtt_avg * 7 + rtt) / 8
        val prev = rttMs[endpointId] ?: rtt
        // The first sample seeds the average with itself. After that the math is integer: prev 100
        // and rtt 180 give (700 + 180) / 8 = 110 ms.
        val updated = (prev * 7 + rtt) / 8
        rttMs[endpointId] = updated
        onLog?.invoke("rtt peer=${endpointId.take(8)} rtt=${rtt}ms avg=${updated}ms")
    }

    /**
     * Посчитать потерю по seq. Если пришёл seq > last+1 — между ними loss.
     * EMA: loss_rate = loss_rate * 0.875 + ((gap - 1) / gap) * 0.125
     */
    fun onPingReceived(endpointId: String, seq: Int) {
        val last = lastSeq[endpointId]
        if (last != null && seq > last) {
            val gap = seq - last
            // за gap пакетов — сколько потеряли = gap - 1, нормировка на gap; a gap of one is a
            // zero sample, so the rate decays again once pings arrive in order.
            val sample = (gap - 1).toFloat() / gap.toFloat()
            val prev = lossRate[endpointId] ?: 0f
            lossRate[endpointId] = prev * 0.875f + sample * 0.125f
            if (gap - 1 > 0) {
                onLog?.invoke("loss peer=${endpointId.take(8)} gap=${gap - 1} rate=${lossRate[endpointId]}")
            }
        }
        // Stored even when seq is not greater than last, so a lower seq becomes the new baseline.
        lastSeq[endpointId] = seq
    }

    fun rtt(endpointId: String): Long = rttMs[endpointId] ?: 0L
    fun loss(endpointId: String): Float = lossRate[endpointId] ?: 0f

    /**
     * Unweighted mean over the peers that have a value, or 0 when none do.
     */
    fun averageRtt(): Long = rttMs.values.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0L
    fun averageLoss(): Float = lossRate.values.takeIf { it.isNotEmpty() }?.average()?.toFloat() ?: 0f
}
