/*
 * Defines what the app needs from Telegram: a state flow to observe, a stream of incoming
 * messages, and suspend calls for login, sending and reading chats. TelegramClientProvider picks
 * the implementation.
 */
package com.vellenix.android.telegram

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over the Telegram backend used by the rest of the app.
 */
interface TelegramClient {
    val state: StateFlow<TelegramState>
    /** Messages that arrived from Telegram. */
    val incomingMessages: SharedFlow<IncomingTelegramMessage>

    suspend fun requestAuthCode(phoneNumber: String)
    suspend fun submitAuthCode(code: String)
    suspend fun submitPassword(password: String)
    suspend fun registerAccount(firstName: String, lastName: String)
    suspend fun resendCode()

    suspend fun sendMessage(chatId: Long, text: String)
    /**
     * Chat ids are Long here, while getHistory and TelegramDialog use String ids.
     */
    suspend fun resolvePrivateChat(phone: String): Long

    suspend fun isOnline(): Boolean
    suspend fun getDialogs(): List<TelegramDialog>
    suspend fun getHistory(chatId: String, limit: Int): List<TelegramHistoryMessage>
}
