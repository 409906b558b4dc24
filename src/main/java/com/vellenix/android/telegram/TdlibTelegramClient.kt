/*
 * Adapts a TDLib client to TelegramClient. Construction loads the native library, starts the
 * client and launches an IO coroutine that passes every update to handleUpdate. Authorization
 * updates replace the state flow's value, while text messages from other users go onto a buffered
 * shared flow. The auth calls send TDLib requests and only report failures themselves, so the
 * updates that follow set the success states. If the library fails to load, client stays null, so
 * every request does nothing and the state remains ERROR.
 */
package com.vellenix.android.telegram

import android.content.Context
import com.vellenix.android.R
import io.github.dordeto.ktx.TdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.drinkless.tdlib.TdApi

class TdlibTelegramClient(
    private val context: Context,
    apiId: Int,
    apiHash: String,
) : TelegramClient {

    /**
     * Holds UNAVAILABLE until the first authorization update or a load failure replaces it.
     */
    private val _state = MutableStateFlow(TelegramState(TelegramStatus.UNAVAILABLE, context.getString(R.string.initializing)))
    override val state: StateFlow<TelegramState> = _state

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag, up to 64
     * pending messages; any message beyond that is dropped.
     */
    private val _incomingMessages = MutableSharedFlow<IncomingTelegramMessage>(extraBufferCapacity = 64)
    override val incomingMessages: SharedFlow<IncomingTelegramMessage> = _incomingMessages

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var client: TdClient? = null

    init {
        // Throwable is caught because a failed native load raises an Error, not an Exception.
        val loaded = try {
            System.loadLibrary("tdjni")
            true
        } catch (_: Throwable) {
            _state.value = TelegramState(TelegramStatus.ERROR, context.getString(R.string.tg_load_failed))
            false
        }
        if (loaded) {
            val dir = context.filesDir.absolutePath + "/tdlib"
            val c = TdClient(dir, 1, apiId, apiHash)
            client = c
            c.init()
            scope.launch {
                c.updates.collect { update -> handleUpdate(update) }
            }
        }
    }

    suspend fun handleUpdate(update: TdApi.Update) {
        when (update) {
            is TdApi.UpdateAuthorizationState -> when (val authState = update.authorizationState) {
                is TdApi.AuthorizationStateWaitPhoneNumber -> {
                    _state.value = TelegramState(TelegramStatus.LOGGED_OUT)
                }
                is TdApi.AuthorizationStateWaitCode -> {
                    _state.value = TelegramState(TelegramStatus.WAITING_CODE)
                }
                is TdApi.AuthorizationStateWaitPassword ->
                    _state.value = TelegramState(TelegramStatus.WAITING_PASSWORD, context.getString(R.string.tg_need_password))
                is TdApi.AuthorizationStateReady -> {
                    // A failed or unexpected GetMe result becomes null, so READY is still
                    // published, just with an empty account name.
                    val me = try {
                        client?.send(TdApi.GetMe()) as? TdApi.User
                    } catch (_: Throwable) {
                        null
                    }
                    val name = me?.let {
                        // Blank parts are skipped: first "Ann" with last "" yields "Ann", and both
                        // blank yields "".
                        listOf(it.firstName, it.lastName).filterNotNull().filter { s -> s.isNotBlank() }.joinToString(" ")
                    } ?: ""
                    _state.value = TelegramState(TelegramStatus.READY, accountName = name)
                }
                is TdApi.AuthorizationStateWaitRegistration ->
                    _state.value = TelegramState(TelegramStatus.ERROR, context.getString(R.string.tg_not_registered))
                is TdApi.AuthorizationStateLoggingOut,
                is TdApi.AuthorizationStateClosing ->
                    _state.value = TelegramState(TelegramStatus.ERROR, context.getString(R.string.tg_logging_out))
                else -> Unit
            }
            is TdApi.UpdateNewMessage -> {
                val msg = update.message
                // Only incoming plain-text messages are forwarded; outgoing messages and other
                // content types are ignored.
                if (!msg.isOutgoing) {
                    val content = msg.content
                    if (content is TdApi.MessageText) {
                        // tryEmit never suspends the update collector; it returns false and drops
                        // the message when the buffer is full.
                        _incomingMessages.tryEmit(
                            IncomingTelegramMessage(msg.chatId, content.text.text)
                        )
                    }
                }
            }
            else -> Unit
        }
    }

    override suspend fun requestAuthCode(phoneNumber: String) {
        try {
            // With no client the state is left as it is, since no code can be sent.
            (client ?: return).send(TdApi.SetAuthenticationPhoneNumber(phoneNumber, null))
            // WAITING_CODE is set right away instead of waiting for the matching authorization
            // update, which sets the same value.
            _state.value = TelegramState(TelegramStatus.WAITING_CODE)
        } catch (e: Exception) {
            _state.value = TelegramState(TelegramStatus.ERROR, e.message ?: context.getString(R.string.tg_send_code_failed))
        }
    }

    override suspend fun submitAuthCode(code: String) {
        // With no client this returns without touching state; on success the next authorization
        // update moves the state on, to READY or WAITING_PASSWORD.
        val c = client ?: return
        try {
            c.send(TdApi.CheckAuthenticationCode(code))
        } catch (e: Exception) {
            _state.value = TelegramState(TelegramStatus.ERROR, e.message ?: context.getString(R.string.tg_code_wrong))
        }
    }

    override suspend fun submitPassword(password: String) {
        val c = client ?: return
        try {
            c.send(TdApi.CheckAuthenticationPassword(password))
        } catch (e: Exception) {
            _state.value = TelegramState(TelegramStatus.ERROR, e.message ?: context.getString(R.string.tg_password_wrong))
        }
    }

    override suspend fun sendMessage(chatId: Long, text: String) {
        // Unlike the auth calls, exceptions from send reach the caller, and with no client this
        // does nothing.
        client?.send(
            TdApi.SendMessage(
                chatId,
                null,
                null,
                null,
                null,
                TdApi.InputMessageText(TdApi.FormattedText(text, null), null, true)
            )
        )
    }

    /**
     * Reflects only the last authorization state and makes no network check.
     */
    override suspend fun isOnline(): Boolean = _state.value.status == TelegramStatus.READY

    /**
     * Clearing the reference turns every later request into a no-op.
     */
    fun close() {
        client?.close()
        client = null
    }
}
