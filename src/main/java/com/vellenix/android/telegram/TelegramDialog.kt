/*
 * One chat listed by getDialogs, with its unread count.
 */
package com.vellenix.android.telegram

data class TelegramDialog(val chatId: String, val title: String, val type: String, val unread: Int)
