/*
 * One text message that arrived from Telegram, with the id of the chat it came from.
 */
package com.vellenix.android.telegram

data class IncomingTelegramMessage(val chatId: Long, val text: String)
