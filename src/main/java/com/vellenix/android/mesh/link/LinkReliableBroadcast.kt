/*
 * Wraps outgoing payloads in DATA frames with a rising per-instance seq and unwraps incoming ones,
 * adding NACK-based retransmission when nackEnabled is set. With NACK on, wrap stores each encoded
 * frame in txBuffer, and onReceived marks each DATA seq in rxWindow. buildNack turns rxWindow's
 * gaps into a NACK frame for the caller to send, and a received NACK replays stored frames through
 * onResend.
 */
package com.vellenix.android.mesh.link

import java.util.concurrent.atomic.AtomicInteger

/**
 * Построение и обработка Reliable Broadcast фреймов.
 *
 * Оборачивает payload в [LinkFrame] с нарастающим seq. Если [nackEnabled], на приёме отмечает
 * полученные seq в [LinkRxWindow], строит NACK на пропущенные и повторно отправляет фреймы
 * из [LinkTxBuffer] по входящим NACK.
 */
class LinkReliableBroadcast(
    private val srcProvider: () -> String,
    private val ttl: Int = LinkFrame.DEFAULT_TTL,
    val nackEnabled: Boolean = false,
) {
    private val seq = AtomicInteger()
    private val txBuffer = LinkTxBuffer()
    private val rxWindow = LinkRxWindow()

    /** Колбэк для повторной отправки фреймов по NACK. */
    @Volatile var onResend: ((ByteArray) -> Unit)? = null
    /** Лог */
    @Volatile var onLog: ((String) -> Unit)? = null

    /**
     * Завернуть payload в бинарный фрейм; при включённом NACK — сохранить его в txBuffer.
     * Возвращает закодированные байты для отправки.
     */
    fun wrap(payload: ByteArray): ByteArray {
        // incrementAndGet from 0 makes the first seq 1. buildNack reads this counter without
        // advancing it, so DATA seqs stay gapless.
        val s = seq.incrementAndGet()
        val frame = LinkFrame(
            type = FrameType.DATA,
            flags = 0,
            ttl = ttl,
            seq = s,
            src = srcProvider(),
            dst = "",
            payload = payload,
        )
        val encoded = LinkFrameCodec.encode(frame)
        // Only the last 256 stored frames stay available for resend, per LinkTxBuffer's default
        // capacity.
        if (nackEnabled) txBuffer.put(s, encoded)
        return encoded
    }

    /**
     * Принять закодированный фрейм. Возвращает payload для DATA-фрейма,
     * либо null — для NACK, неизвестного типа или битого фрейма.
     */
    fun onReceived(encoded: ByteArray): ByteArray? {
        val frame = LinkFrameCodec.decode(encoded)
        if (frame == null) {
            onLog?.invoke("rx bad-frame")
            return null
        }
        // NACK фрейм: сам содержит запрос на ресенд; не попадает в rxWindow.
        when (frame.type) {
            FrameType.NACK -> {
                // With NACK off, incoming NACK frames are dropped rather than answered.
                if (!nackEnabled) return null
                val needed = NackCodec.decode(frame.payload)
                onLog?.invoke("rx NACK missing=${needed.toList()} src=${frame.src.take(8)}")
                // Seqs no longer in txBuffer are skipped, and if onResend is unset nothing is
                // sent.
                txBuffer.resend(needed) { onResend?.invoke(it) }
                return null
            }
            FrameType.DATA -> {
                if (nackEnabled) {
                    rxWindow.onFrame(frame.seq)
                }
                // The payload is returned even for a seq already seen, so duplicates reach the
                // caller.
                return frame.payload
            }
            else -> return null
        }
    }

    /** Сформировать NACK-фрейм по текущему rxWindow. */
    fun buildNack(): ByteArray? {
        if (!nackEnabled) return null
        val missing = rxWindow.missing()
        // No frame is built when nothing is missing, so callers can poll this without sending
        // empty NACKs.
        if (missing.isEmpty()) return null
        onLog?.invoke("tx NACK missing=${missing.toList()}")
        val frame = LinkFrame(
            type = FrameType.NACK,
            flags = 0,
            ttl = ttl,
            seq = seq.get(),
            src = srcProvider(),
            dst = "",
            payload = NackCodec.encode(missing),
        )
        return LinkFrameCodec.encode(frame)
    }
}
