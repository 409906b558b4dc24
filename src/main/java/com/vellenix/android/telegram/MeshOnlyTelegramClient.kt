/*
 * Stands in for TelegramClient when there is no backend: state stays at UNAVAILABLE with the
 * not-configured text from resources, and incomingMessages never emits. Every call returns at once
 * with no effect, and gives zero, false or an empty list where a value is required.
 */
package com.vellenix.android.telegram

import android.content.Context
import com.vellenix.android.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Used when no Telegram backend is configured. Telegram is reported as unavailable
 * and every operation is a no-op.
 */
class MeshOnlyTelegramClient(context: Context) : TelegramClient {
    /**
     * Created once and never updated, so collectors of state only ever see this single value.
     */
    private val _state = MutableStateFlow(
        TelegramState(TelegramStatus.UNAVAILABLE, context.getString(R.string.tg_not_configured)),
    )
    override val state: StateFlow<TelegramState> = _state
    private val _incomingMessages = MutableSharedFlow<IncomingTelegramMessage>(extraBufferCapacity = 64)
    override val incomingMessages: SharedFlow<IncomingTelegramMessage> = _incomingMessages

    override suspend fun requestAuthCode(phoneNumber: String) = Unit
    override suspend fun submitAuthCode(code: String) = Unit
    override suspend fun submitPassword(password: String) = Unit
    override suspend fun registerAccount(firstName: String, lastName: String) = Unit
    override suspend fun resendCode() = Unit
    override suspend fun sendMessage(chatId: Long, text: String) = Unit
    /**
     * 0L comes back as a chat id even though no chat was resolved.
     */
    override suspend fun resolvePrivateChat(phone: String): Long = 0L
    override suspend fun isOnline() = false
    override suspend fun getDialogs(): List<TelegramDialog> = emptyList()
    override suspend fun getHistory(chatId: String, limit: Int): List<TelegramHistoryMessage> = emptyList()
}
