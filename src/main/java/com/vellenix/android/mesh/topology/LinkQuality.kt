/*
 * Holds one neighbor link's measured quality and reduces it to a single cost for choosing routes.
 */
package com.vellenix.android.mesh.topology

/**
 * 单对邻居的链路质量测量快照。
 *
 * ETX（Expected Transmission Count，期望传输次数）由丢包率换算：
 *   ETX = 1 / (1 - lossRate)^2
 * 丢包 0% → ETX=1（最优）；丢包 50% → ETX=4；丢包 90% → ETX=100。
 */
data class LinkQuality(
    val etx: Double,
    val rttMs: Long,
    val lossRate: Double,
    val rssi: Int,
    val updatedAt: Long,
) {
    /** 把 ETX、RTT（秒）与丢包率相加成单一成本（越小越好）。 */
    fun score(): Double = etx + (rttMs / 1000.0) + lossRate

    companion object {
        /** 尚未测量时按理想链路处理。 */
        fun ideal(now: Long = System.currentTimeMillis()) =
            LinkQuality(etx = 1.0, rttMs = 0, lossRate = 0.0, rssi = 0, updatedAt = now)

        /**
         * Loss is capped at 0.95 before conversion, so ETX can reach 400 before the clamp to 100.
         * For example, a loss of 0.8 gives 1/0.04 = 25, while 0.95 gives 400, which is clamped to
         * 100.
         */
        fun fromMeasurements(rttMs: Long, lossRate: Double, rssi: Int = 0, now: Long = System.currentTimeMillis()): LinkQuality {
            val clamped = lossRate.coerceIn(0.0, 0.95)
            val etx = (1.0 / ((1.0 - clamped) * (1.0 - clamped))).coerceIn(1.0, 100.0)
            return LinkQuality(etx = etx, rttMs = rttMs, lossRate = clamped, rssi = rssi, updatedAt = now)
        }
    }
}
