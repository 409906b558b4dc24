/*
 * Connects local storage, the mesh, the internet relay and Telegram: each send method first writes
 * the message to MessageRepository and then hands it to one or more transports. Private text,
 * Telegram and support messages start as PENDING and move to SENT only after a send call, while
 * lobby and file messages are stored as SENT up front. start launches long-lived collectors that
 * store incoming Telegram messages, route the support chat into "#support" and forward the rest
 * into the mesh in gateway mode. The support chat id is shared state where 0 means unresolved, and
 * flushPendingMesh retries mesh messages left PENDING.
 */
package com.vellenix.android.bridge

import android.util.Base64
import com.vellenix.android.chat.RemoteChatManager
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.LOBBY_ID
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.MeshManager
import com.vellenix.android.mesh.MeshPeer
import com.vellenix.android.telegram.TelegramClient
import com.vellenix.android.telegram.TelegramStatus
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * 薄桥：把 [MeshManager] 和 [TelegramClient] 接到一起，
 * 并管理"网关模式"（有网的手机把互联网消息转发进 mesh）。
 *
 * 三件事：
 * 1. 把收到的 Telegram 消息写进本地数据库；网关模式下再转发进 mesh。
 * 2. 后台解析技术支持的 Telegram 私聊 ID。
 * 3. 发消息统一入口：mesh / 大厅 / Telegram / 技术支持。
 */
class BridgeManager(
    private val messageRepository: MessageRepository,
    private val telegramClient: TelegramClient,
    private val meshManager: MeshManager,
    private val remoteChatManager: RemoteChatManager,
) {
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other collectors launched
     * in start, and Dispatchers.IO runs the repository and network calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This value is read again for each incoming Telegram message, so a setGateway change takes
     * effect from the next message on.
     */
    private val _gatewayEnabled = MutableStateFlow(false)
    val gatewayEnabled: StateFlow<Boolean> = _gatewayEnabled

    /**
     * Only setGateway writes this value, and it is exposed for observers.
     */
    private val _gatewayChatId = MutableStateFlow(0L)
    val gatewayChatId: StateFlow<Long> = _gatewayChatId

    /**
     * 0 means not yet resolved. The background collector in start fills it, and so does
     * resolveSupportChatId. The incoming-message collector reads it to decide routing.
     */
    private val _supportChatId = MutableStateFlow(0L)

    /**
     * This guard makes repeated start calls no-ops, because a second set of collectors would save
     * every incoming Telegram message twice.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        // 网关请求
        scope.launch {
            meshManager.gatewayRequests.collect { request ->
                // 网关模式下把 mesh 对端的消息发到 Telegram 的网关会话
                if (_gatewayEnabled.value) {
                    telegramClient.sendMessage(_gatewayChatId.value, request.text)
                }
            }
        }

        // Telegram → 本地（群聊或私聊）+ 进 mesh
        scope.launch {
            // Each incoming message is stored in exactly one conversation, either "#support" or
            // "tg_<chatId>".
            telegramClient.incomingMessages.collect { msg ->
                // support 私聊转发：单独入库到专属会话
                val supportChatId = _supportChatId.value
                // While the id is still 0, messages from the support chat fall through to the
                // generic path. They are stored under "tg_<chatId>" and may be relayed into the
                // mesh.
                if (supportChatId != 0L && msg.chatId == supportChatId) {
                    messageRepository.save(
                        ChatMessage(
                            conversationId = "#support",
                            senderId = "#support",
                            body = msg.text,
                            timestamp = System.currentTimeMillis(),
                            direction = Direction.INCOMING,
                            transport = Transport.TELEGRAM,
                            status = MessageStatus.DELIVERED,
                        ),
                    )
                    // Returning here skips both the generic save and the mesh relay, so support
                    // replies never enter the mesh.
                    return@collect
                }
                // The conversation key is derived from the chat id, so chatId 123 becomes
                // "tg_123". This is the same key that sendTelegramMessage and loadTelegramHistory
                // use.
                messageRepository.save(
                    ChatMessage(
                        conversationId = "tg_${msg.chatId}",
                        senderId = "tg",
                        body = msg.text,
                        timestamp = System.currentTimeMillis(),
                        direction = Direction.INCOMING,
                        transport = Transport.TELEGRAM,
                        status = MessageStatus.DELIVERED,
                    ),
                )
                // 网关模式下转发进 mesh
                if (_gatewayEnabled.value) {
                    // Only the text is relayed, prefixed with "[TG] ". The source chat id is not
                    // carried along, and gatewayChatId is not checked here.
                    meshManager.relayFromInternet("[TG] " + msg.text)
                }
            }
        }

        // 后台自动解析 support 私聊 ID
        scope.launch {
            // The check runs on every state emission. If the lookup returns 0, the id stays
            // unresolved and is tried again on the next READY emission. Once it is non-zero, no
            // further lookups happen here.
            telegramClient.state.collect { state ->
                if (state.status == TelegramStatus.READY && _supportChatId.value == 0L) {
                    _supportChatId.value = telegramClient.resolvePrivateChat(SUPPORT_PHONE)
                }
            }
        }
    }

    /** 设置或取消网关处理（有网机模式）。 */
    fun setGateway(enabled: Boolean, chatId: Long) {
        // Both values are independent StateFlows. Writing them has no side effect beyond what the
        // collectors read later.
        _gatewayEnabled.value = enabled
        _gatewayChatId.value = chatId
    }

    /** 发送一条私聊消息。 */
    suspend fun sendMeshMessage(peer: MeshPeer, text: String) {
        // The same msgId is stored in the row and passed to both the mesh send and the internet
        // relay.
        val msgId = UUID.randomUUID().toString()
        // save returns the row id. That id is later used for updateStatus and passed to the mesh
        // as localMsgId.
        val rowId = messageRepository.save(
            ChatMessage(
                msgId = msgId,
                conversationId = peer.peerId,
                senderId = "me",
                body = text,
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.MESH,
                status = MessageStatus.PENDING,
            ),
        )
        // 对方在线 mesh 直达
        if (meshManager.peers.value.any { it.peerId == peer.peerId }) {
            // The mesh send happens only if the peer is in the current peer list. Otherwise the
            // row stays PENDING until flushPendingMesh finds the peer online.
            meshManager.sendMessage(peer, text, localMsgId = rowId, msgId = msgId)
            messageRepository.updateStatus(rowId, MessageStatus.SENT)
        }
        // 双网：在线时同时走互联网 relay
        if (remoteChatManager.online.value) {
            // This runs whether or not the mesh send happened, so one message can go out over both
            // paths. It does not change the stored status.
            remoteChatManager.relayTo(peer.peerId, text, msgId)
        }
    }

    /** 发送大厅消息。 */
    suspend fun sendLobbyMessage(text: String) {
        // Lobby messages are saved as SENT before the broadcast, so they never appear in pending()
        // and are never retried.
        messageRepository.save(
            ChatMessage(
                conversationId = LOBBY_ID,
                senderId = "me",
                body = text,
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.MESH,
                status = MessageStatus.SENT,
            ),
        )
        meshManager.broadcastToLobby(text)
    }

    /** 发送图片/小文件（≤ 1 MB）到私聊。 */
    suspend fun sendFileMessage(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // The limit is 1,048,576 bytes. At 1,048,577 bytes the method returns silently, with
        // nothing saved or sent. The large-file methods have no such check.
        if (data.size > MeshManager.MAX_ATTACHMENT_BYTES) return
        // The attachment embeds the full Base64 payload. A 1 MiB file becomes about 1,398,104
        // characters stored in the row.
        messageRepository.save(
            ChatMessage(
                conversationId = peer.peerId,
                senderId = "me",
                body = "",
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.MESH,
                status = MessageStatus.SENT,
                attachment = attachmentJson(name, mime, data),
            ),
        )
        meshManager.sendFile(peer, name, mime, data)
    }

    /** 发送小文件到大厅广播。 */
    suspend fun sendLobbyFile(name: String, mime: String, data: ByteArray) {
        if (data.size > MeshManager.MAX_ATTACHMENT_BYTES) return
        // Unlike sendFileMessage, this method moves both the encoding and the save, plus the
        // broadcast, onto the IO dispatcher itself.
        withContext(Dispatchers.IO) {
            messageRepository.save(
                ChatMessage(
                    conversationId = LOBBY_ID,
                    senderId = "me",
                    body = "",
                    timestamp = System.currentTimeMillis(),
                    direction = Direction.OUTGOING,
                    transport = Transport.MESH,
                    status = MessageStatus.SENT,
                    attachment = attachmentJson(name, mime, data),
                ),
            )
            meshManager.broadcastFileToLobby(name, mime, data)
        }
    }

    /** 发送大文件到私聊。 */
    suspend fun sendLargeFileMessage(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // There is no size limit here. The stored attachment holds only metadata, and the bytes go
        // only to the mesh.
        messageRepository.save(
            ChatMessage(
                conversationId = peer.peerId,
                senderId = "me",
                body = "",
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.MESH,
                status = MessageStatus.SENT,
                attachment = largeAttachmentJson(name, mime, data.size),
            ),
        )
        meshManager.sendLargeFile(peer, name, mime, data)
    }

    /** 发送大文件到大厅广播。 */
    suspend fun sendLargeLobbyFile(name: String, mime: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            messageRepository.save(
                ChatMessage(
                    conversationId = LOBBY_ID,
                    senderId = "me",
                    body = "",
                    timestamp = System.currentTimeMillis(),
                    direction = Direction.OUTGOING,
                    transport = Transport.MESH,
                    status = MessageStatus.SENT,
                    attachment = largeAttachmentJson(name, mime, data.size),
                ),
            )
            meshManager.broadcastLargeFileToLobby(name, mime, data)
        }
    }

    /**
     * NO_WRAP keeps the Base64 text on a single line with no line breaks inside the JSON string.
     */
    private fun attachmentJson(name: String, mime: String, data: ByteArray): String =
        JSONObject().apply {
            put("name", name)
            put("mime", mime)
            put("size", data.size)
            put("data", Base64.encodeToString(data, Base64.NO_WRAP))
        }.toString()

    /**
     * This uses the same keys as attachmentJson but has no "data" entry. size is passed in because
     * the bytes themselves are not stored.
     */
    private fun largeAttachmentJson(name: String, mime: String, size: Int): String =
        JSONObject().apply {
            put("name", name)
            put("mime", mime)
            put("size", size)
        }.toString()

    /** 直接发送到 Telegram。 */
    suspend fun sendTelegramMessage(chatId: Long, text: String) {
        // The row is saved as PENDING first. If Telegram is offline it stays PENDING, and
        // flushPendingMesh skips it because that method handles only MESH rows.
        val rowId = messageRepository.save(
            ChatMessage(
                conversationId = "tg_$chatId",
                senderId = "me",
                body = text,
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.TELEGRAM,
                status = MessageStatus.PENDING,
            ),
        )
        if (!telegramClient.isOnline()) return
        telegramClient.sendMessage(chatId, text)
        messageRepository.updateStatus(rowId, MessageStatus.SENT)
    }

    /** 加载某个 TG 会话的历史（本地为空时拉取）。 */
    suspend fun loadTelegramHistory(chatId: Long) {
        val conv = "tg_$chatId"
        // first() takes the current snapshot of the conversation rather than collecting further
        // updates.
        val existing = messageRepository.forConversation(conv).first()
        // Any existing row blocks the fetch, even a single outgoing message. For example, one
        // offline send to "tg_5" means the history for chat 5 is never pulled here.
        if (existing.isNotEmpty()) return // 已有记录，不重复拉取
        // The chat id is passed as a string, and at most 50 messages are requested.
        val msgs = telegramClient.getHistory(chatId.toString(), 50)
        for (m in msgs) {
            // m.out decides both the sender label and the direction. The timestamp comes from
            // m.date rather than the current time.
            messageRepository.save(
                ChatMessage(
                    conversationId = conv,
                    senderId = if (m.out) "me" else "tg",
                    body = m.text,
                    timestamp = m.date,
                    direction = if (m.out) Direction.OUTGOING else Direction.INCOMING,
                    transport = Transport.TELEGRAM,
                    status = MessageStatus.DELIVERED,
                ),
            )
        }
    }

    /**
     * 技术支持：优先走互联网，没有回复时回退到 Telegram。
     */
    suspend fun sendSupportMessage(text: String) {
        // The message is recorded with TELEGRAM transport even when it is answered over the
        // internet.
        val rowId = messageRepository.save(
            ChatMessage(
                conversationId = "#support",
                senderId = "me",
                body = text,
                timestamp = System.currentTimeMillis(),
                direction = Direction.OUTGOING,
                transport = Transport.TELEGRAM,
                status = MessageStatus.PENDING,
            ),
        )
        // 优先尝试互联网
        val reply = remoteChatManager.askSupport(text)
        // A non-null reply counts as delivered: the request is marked SENT and the reply is stored
        // as an incoming "#support" message. A null reply triggers the Telegram fallback.
        if (reply != null) {
            messageRepository.updateStatus(rowId, MessageStatus.SENT)
            messageRepository.save(
                ChatMessage(
                    conversationId = "#support",
                    senderId = "#support",
                    body = reply,
                    timestamp = System.currentTimeMillis(),
                    direction = Direction.INCOMING,
                    transport = Transport.TELEGRAM,
                    status = MessageStatus.DELIVERED,
                ),
            )
            return
        }
        // 回退：尝试 Telegram 直发
        val chatId = resolveSupportChatId()
        // If there is no resolvable chat id, or Telegram is offline, the message stays PENDING and
        // no error is raised.
        if (chatId == 0L) return
        if (!telegramClient.isOnline()) return
        telegramClient.sendMessage(chatId, text)
        messageRepository.updateStatus(rowId, MessageStatus.SENT)
    }

    /**
     * The cached id is returned first, and a lookup happens only when Telegram is online. Only
     * non-zero results are cached, so a failed lookup is retried on the next call.
     */
    private suspend fun resolveSupportChatId(): Long {
        val cached = _supportChatId.value
        if (cached != 0L) return cached
        if (!telegramClient.isOnline()) return 0L
        val id = telegramClient.resolvePrivateChat(SUPPORT_PHONE)
        if (id != 0L) _supportChatId.value = id
        return id
    }


    /** 重发待发的 mesh 消息（仅发给当前在线的对端）。 */
    suspend fun flushPendingMesh() {
        // The peer snapshot is keyed by peerId, because sendMeshMessage stores private messages
        // with the peer id as their conversationId.
        val peers = meshManager.peers.value.associateBy { it.peerId }
        for (msg in messageRepository.pending().filter { it.transport == Transport.MESH }) {
            // Rows for peers that are not online are skipped and stay PENDING for a later flush.
            val peer = peers[msg.conversationId] ?: continue
            meshManager.sendMessage(
                peer,
                msg.body,
                localMsgId = msg.id,
                msgId = msg.msgId ?: UUID.randomUUID().toString(),
            )
            messageRepository.updateStatus(msg.id, MessageStatus.SENT)
        }
    }

    companion object {
        /**
         * Both support-chat resolution paths pass this phone value to resolvePrivateChat.
         */
        private const val SUPPORT_PHONE = "+10000000000"
    }
}
