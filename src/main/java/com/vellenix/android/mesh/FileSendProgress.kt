package com.vellenix.android.mesh

/** Progress of the file currently being sent: chunk [sent] of [total], with [queued] files still waiting. */
data class FileSendProgress(
    val fileId: String,
    val fileName: String,
    val sent: Int,
    val total: Int,
    val queued: Int,
)
