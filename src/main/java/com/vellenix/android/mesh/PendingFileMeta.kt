/*
 * Carries the file details and sender info that handleFilePayload uses to store and attribute a
 * file.
 */
package com.vellenix.android.mesh

data class PendingFileMeta(
    val token: String,
    val name: String,
    val mime: String,
    val size: Long,
    val src: String,
    val srcPub: ByteArray,
    val isLobby: Boolean,
)
