package com.vellenix.android.telegram

/** Snapshot of the connection state for the UI. */
data class TelegramState(
    val status: TelegramStatus,
    val error: String = "",
    val accountName: String = "",
)
