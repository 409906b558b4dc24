package com.vellenix.android.mesh.transport

/**
 * 通道质量快照（每条通道独立维护，不同媒介数值量纲不同，故用综合分排序：
 * score 越高越好）。供选路使用。
 */
data class ChannelQuality(
    /** 估算可用带宽（bps）。 */
    val bandwidthBps: Long = 0,
    /** 往返/延迟（ms）。 */
    val rttMs: Long = 0,
    /** 估算丢包率 0..1。 */
    val lossRate: Float = 0f,
    /** 成本（越大越不划算）。 */
    val cost: Int = 0,
) {
    /** 综合得分（越高越优）。带宽正向、rtt/丢包/成本负向。 */
    fun score(): Double =
        bandwidthBps / 1000.0 - rttMs * 10.0 - lossRate * 100_000.0 - cost * 10.0
}
