package com.vellenix.android.mesh.radio

/**
 * PC5 / ProSe Direct stream driven over the cellular modem's AT interface.
 *
 * This class shapes the byte-level transport only. It does not encode an
 * AT-command sequence; concrete subclasses supply the modem-specific
 * sidelink init ([initSidelink]), readiness check ([isSidelinkReady]) and
 * transmit ([transmit]).
 */
abstract class ProSeAtStream : RadioByteStream {

    override var onRead: ((ByteArray) -> Unit)? = null

    /**
     * Called by the concrete implementation when it receives inbound bytes
     * from the modem. Forwards them to [onRead].
     */
    protected fun onModuleData(bytes: ByteArray) {
        onRead?.invoke(bytes)
    }

    override fun write(bytes: ByteArray) {
        // Lazily bring the sidelink up; drop the write if init fails.
        if (!isSidelinkReady()) {
            if (!initSidelink()) return
        }
        transmit(bytes)
    }

    /** True if a ProSe session is active and TX will hit the air. */
    protected abstract fun isSidelinkReady(): Boolean

    /**
     * Run the modem init sequence. Called from [write] whenever not yet ready.
     * Return true on success, false on failure (subsequent writes will retry).
     */
    protected abstract fun initSidelink(): Boolean

    /** Send [frame] over the air via the modem's sidelink. */
    protected abstract fun transmit(frame: ByteArray)
}
