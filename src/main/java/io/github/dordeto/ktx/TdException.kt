package io.github.dordeto.ktx

/** A TDLib error with its code and message. */
class TdException(val code: Int, override val message: String) : Exception(message) {
    /** Whether this is a "FLOOD_WAIT_<seconds>" error. */
    val isFloodWait: Boolean get() = message.startsWith("FLOOD_WAIT_")

    /** Seconds to wait on a flood-wait error, or 0 if this isn't one / parse fails. */
    val floodWaitSeconds: Long
        get() = if (isFloodWait) message.removePrefix("FLOOD_WAIT_").trim().toLongOrNull() ?: 0 else 0

    /** Whether the error code is 401. */
    val isUnauthorized: Boolean get() = code == 401
}
