package com.vellenix.android.mesh.transport

/** 通道寻址语义。 */
enum class ChannelKind {
    /** 端到端有连接的链路。 */
    POINT_TO_POINT,
    /** 无连接广播，天然 1:N。 */
    BROADCAST,
}
