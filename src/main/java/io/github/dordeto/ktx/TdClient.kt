package io.github.dordeto.ktx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Coroutine wrapper over a TDLib [Client]: updates come out of [updates], [send] suspends until
 * TDLib answers and throws [TdException] for an error answer. When TDLib asks for its parameters,
 * the client answers with the database directory and the api id and hash given here.
 */
class TdClient(
    private val databaseDirectory: String,
    private val logVerbosityLevel: Int,
    private val apiId: Int,
    private val apiHash: String,
) {
    private val _updates = MutableSharedFlow<TdApi.Update>(extraBufferCapacity = 256)
    val updates: SharedFlow<TdApi.Update> = _updates

    @Volatile private var client: Client? = null

    fun init() {
        Client.execute(TdApi.SetLogVerbosityLevel(logVerbosityLevel))
        client = Client.create({ update ->
            if (update is TdApi.UpdateAuthorizationState &&
                update.authorizationState is TdApi.AuthorizationStateWaitTdlibParameters
            ) {
                client?.send(parameters(), null, null)
            }
            if (update is TdApi.Update) _updates.tryEmit(update)
        }, null, null)
    }

    private fun parameters() = TdApi.SetTdlibParameters().apply {
        databaseDirectory = this@TdClient.databaseDirectory
        apiId = this@TdClient.apiId
        apiHash = this@TdClient.apiHash
        systemLanguageCode = "en"
        deviceModel = "Android"
        applicationVersion = "1.0"
    }

    suspend fun send(query: TdApi.Function): TdApi.Object = suspendCancellableCoroutine { cont ->
        val c = client
        if (c == null) {
            cont.resumeWithException(TdException(-1, "client closed"))
            return@suspendCancellableCoroutine
        }
        c.send(query, { result ->
            if (result is TdApi.Error) cont.resumeWithException(TdException(result.code, result.message))
            else cont.resume(result)
        }, { e -> cont.resumeWithException(e) })
    }

    fun close() {
        client?.close()
        client = null
    }
}
