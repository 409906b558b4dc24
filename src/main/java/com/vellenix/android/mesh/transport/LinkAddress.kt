package com.vellenix.android.mesh.transport

/** 点对点通道上的对端地址（BLE 为 endpointId 字符串）。 */
data class LinkAddress(val value: String)
