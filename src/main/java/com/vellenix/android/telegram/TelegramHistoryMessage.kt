/*
 * One message in the list that getHistory returns for a chat.
 */
package com.vellenix.android.telegram

data class TelegramHistoryMessage(val id: Long, val text: String, val out: Boolean, val date: Long)
