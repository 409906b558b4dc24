/*
 * The states a TelegramClient reports in its state; mesh-only mode always reports UNAVAILABLE.
 */
package com.vellenix.android.telegram

enum class TelegramStatus {
    /** Telegram cannot be used at all. */
    UNAVAILABLE,
    LOGGED_OUT,
    WAITING_CODE,
    WAITING_PASSWORD,
    REGISTRATION,
    AUTHORIZING,
    READY,
    ERROR,
}
