package com.vellenix.android.core.crypto

/**
 * Serializable Ratchet session state (all byte[] as base64 strings).
 */
data class RatchetState(
    val dhsPriv: String,
    val dhsPub: String,
    val dhr: String?,
    val rk: String?,
    val cks: String?,
    val ckr: String?,
    val ns: Int,
    val nr: Int,
    val pn: Int,
    val skipped: Map<String, String>,
)
