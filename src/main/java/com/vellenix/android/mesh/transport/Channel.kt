package com.vellenix.android.mesh.transport

/**
 * 传输通道抽象：统一各底层链路（BLE / 无线电等）的收发接口。
 */
interface Channel {
    /** 稳定 id，如 "ble"。 */
    val id: String
    /** 人类可读名称（展示/日志）。 */
    val displayName: String
    /** 点对点 / 广播。 */
    val kind: ChannelKind
    /** 是否可靠通道。 */
    val isReliable: Boolean
    /** 单包最大载荷字节；调用方按此分块。 */
    val maxPacketSize: Int

    /** 打开/参与就绪。 */
    fun start()
    /** 停止并释放资源。 */
    fun stop()
    /** 当前是否就绪可用（有连接/可发送）。 */
    fun isReady(): Boolean

    /**
     * 发送一个已封帧的数据报。
     * @param target null = 广播，非 null = 点对点（按 endpointId 字符串寻址）。
     * @return 是否成功提交发送。
     */
    fun send(target: LinkAddress?, packet: ByteArray): Boolean

    /** 入站报文回调，由各通道实现触发；来源 [from] 为对端地址（广播通道为 null）。 */
    var onPacket: ((from: LinkAddress?, bytes: ByteArray) -> Unit)?

    /** 估算当前链路质量快照，供选路使用。 */
    fun probe(): ChannelQuality
}
