/*
 * Subclasses supply the connection check, opening and transmission for a NearLink module, and
 * received bytes go up through onModuleData to the installed onRead handler.
 */
package com.vellenix.android.mesh.radio

/**
 * NearLink (SLE) 电台字节流基类。子类负责模块的连接、打开与实际发送，
 * 收到的字节经 [onModuleData] 交付给 [onRead]。
 */
abstract class NearLinkSerialStream : RadioByteStream {
    /** 收到模块字节后的回调。 */
    override var onRead: ((ByteArray) -> Unit)? = null

    /** 子类取回模块字节后调用，触发上层 onRead。 */
    protected fun onModuleData(bytes: ByteArray) {
        onRead?.invoke(bytes)
    }

    override fun write(bytes: ByteArray) {
        // Opens the module on demand; if opening fails, the frame is silently dropped.
        if (!isConnected() && !openModule()) return
        transmit(bytes)
    }

    /** 模块是否已连接可用。 */
    protected abstract fun isConnected(): Boolean

    /** 按需打开模块通道。失败返回 false。 */
    protected abstract fun openModule(): Boolean

    /** 下发一帧待发数据。 */
    protected abstract fun transmit(frame: ByteArray)
}
