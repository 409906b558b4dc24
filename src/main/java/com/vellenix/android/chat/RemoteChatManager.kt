package com.vellenix.android.chat

import android.util.Log
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.SecureEnvelope
import com.vellenix.android.core.model.ChatGroup
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.SessionDao
import com.vellenix.android.data.repository.ChatGroupRepository
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * End-to-end encrypted internet chat. Handles identity registration, friends, 1:1 DMs and
 * groups through the remote chat client's inbox.
 */
class RemoteChatManager(
    identityManager: IdentityManager,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    chatGroupRepository: ChatGroupRepository,
    remoteClient: RemoteChatClient,
    sessionDao: SessionDao,
) {
    private val identity = identityManager
    private val groupRepository = chatGroupRepository
    private val client = remoteClient

    /** Persistent ratchet session store for the internet channel. */
    private val ratchetStore = RatchetStore(sessionDao)

    /** Our identity private key, used to decrypt legacy payloads. */
    @Volatile private var myPriv: ByteArray? = null

    @Volatile private var started = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Incoming friend requests waiting for accept/reject. */
    private val _friendRequests = MutableStateFlow<List<RemoteFriendRequest>>(emptyList())
    val friendRequests: StateFlow<List<RemoteFriendRequest>> = _friendRequests

    /** Is the node online? */
    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online

    /**
     * Idempotent start: sets the inbox callback, loads the ratchet store, registers and starts
     * polling, and purges expired messages every hour.
     */
    fun start() {
        if (started) return
        started = true
        client.onInbox = { items ->
            scope.launch { handleInbox(items) }
        }
        scope.launch {
            identity.initialize()
            myPriv = identity.keyPair().privateKey
            ratchetStore.load()
            val ok = client.register(
                identity.nodeId,
                Crypto.b64(identity.publicKey),
                identity.displayName,
            )
            _online.value = ok
            client.start(identity.nodeId)
            // Refresh friends from server and seed Contact list.
            refreshFriends()
        }
        // Hourly purge of expired messages
        scope.launch {
            while (true) {
                delay(3_600_000L)
                runCatching { messageRepository.deleteExpired() }
            }
        }
    }

    /** Sync the server's friends list into the Contact list. */
    private suspend fun refreshFriends() {
        client.friends().forEach { f ->
            contactRepository.upsert(
                Contact(
                    id = f.nodeId,
                    displayName = f.name,
                    publicKeyB64 = f.pub,
                    transport = Transport.REMOTE,
                    lastSeen = System.currentTimeMillis(),
                    isFriend = true,
                )
            )
        }
    }

    /**
     * Send a friend request after looking the node up on the server.
     * Returns "ok" on success, otherwise an error code.
     */
    suspend fun requestFriend(nodeId: String): String {
        val id = nodeId.trim()
        if (id.isEmpty()) return "empty"
        if (id == identity.nodeId) return "self"
        val info = client.lookup(id) ?: return "not_found"
        // Seed contact (not friend yet)
        contactRepository.upsert(
            Contact(
                id = info.nodeId,
                displayName = info.name.ifEmpty { info.nodeId.take(12) },
                publicKeyB64 = info.pub,
                transport = Transport.REMOTE,
                lastSeen = System.currentTimeMillis(),
                isFriend = false,
            )
        )
        val ok = client.friendRequest(info.nodeId)
        return if (ok) "ok" else "network"
    }

    /** Accept/reject an incoming friend request. */
    suspend fun acceptFriend(fromId: String, accept: Boolean) {
        client.friendAccept(fromId, accept)
        _friendRequests.value = _friendRequests.value.filterNot { it.fromId == fromId }
        if (accept) refreshFriends()
    }

    /**
     * Internet DM, encrypted via SecureEnvelope. The message is saved locally as sent or, when
     * the peer key is missing or encryption fails, as failed; a failed upload marks it failed.
     * Returns: msgId if sent, null if failed.
     */
    suspend fun sendDm(toNodeId: String, body: String, attachment: String? = null, msgId: String = UUID.randomUUID().toString()): String? {
        if (body.isBlank() && attachment == null) return null
        val peerPub = peerPub(toNodeId)
        val payload = if (peerPub != null) {
            encryptEnvelope(toNodeId, peerPub, body, attachment, groupId = null, msgId = msgId)
        } else null

        val msg = ChatMessage(
            msgId = if (payload != null) msgId else null,
            conversationId = toNodeId,
            senderId = "me",
            body = body,
            timestamp = System.currentTimeMillis(),
            direction = Direction.OUTGOING,
            transport = Transport.REMOTE,
            status = if (payload != null) MessageStatus.SENT else MessageStatus.FAILED,
            attachment = attachment,
        )
        val localId = messageRepository.save(msg)

        if (payload == null) return null
        val ok = client.sendDm(toNodeId, payload)
        if (!ok) messageRepository.updateStatus(localId, MessageStatus.FAILED)
        return if (ok) msgId else null
    }

    /**
     * Send over the relay a DM already stored locally (by the mesh path) under the given msgId:
     * encrypts it to the peer and sends it without saving another ChatMessage.
     */
    suspend fun relayTo(toNodeId: String, body: String, msgId: String, attachment: String? = null): Boolean {
        val peerPub = peerPub(toNodeId) ?: return false
        val payload = encryptEnvelope(toNodeId, peerPub, body, attachment, groupId = null, msgId = msgId)
            ?: return false
        return client.sendDm(toNodeId, payload)
    }

    /** Send a support question together with our node id; null when no reply came. */
    suspend fun askSupport(message: String): String? = client.askSupport(message, identity.nodeId)

    /** Upload a diagnostics report; returns "ok" or the error code. */
    suspend fun uploadLogs(report: JSONObject): String = client.uploadLogs(report)

    /** Create a group on the server and store it locally along with a group contact. */
    suspend fun createGroup(name: String, memberIds: List<String>): String {
        val groupId = "g_" + UUID.randomUUID().toString().replace("-", "").take(12)
        val members = memberIds.distinct()
        client.createGroup(groupId, name, members)
        groupRepository.upsert(ChatGroup(groupId = groupId, name = name, memberIds = members))
        contactRepository.upsert(
            Contact(
                id = groupId,
                displayName = name,
                publicKeyB64 = "",
                transport = Transport.REMOTE,
                lastSeen = System.currentTimeMillis(),
                isFriend = true,
            )
        )
        return groupId
    }

    /**
     * Send group message (fanout): encrypted separately for each member.
     * The local copy is saved only if at least one member could be encrypted to.
     */
    suspend fun sendGroupMessage(groupId: String, body: String, attachment: String? = null) {
        if (body.isBlank() && attachment == null) return
        val group = groupRepository.get(groupId) ?: return
        val msgs = mutableListOf<Pair<String, String>>() // (toNodeId, payload)
        for (memberId in group.memberIds) {
            val pub = peerPub(memberId) ?: continue
            val msgId = UUID.randomUUID().toString()
            val env = encryptEnvelope(memberId, pub, body, attachment, groupId, msgId) ?: continue
            msgs.add(memberId to env)
        }
        if (msgs.isEmpty()) return
        val local = ChatMessage(
            msgId = null,
            conversationId = groupId,
            senderId = "me",
            body = body,
            timestamp = System.currentTimeMillis(),
            direction = Direction.OUTGOING,
            transport = Transport.REMOTE,
            status = MessageStatus.SENT,
            attachment = attachment,
        )
        messageRepository.save(local)
        client.sendGroupMsg(groupId, msgs)
    }

    /**
     * Encrypts body, attachment and our display name into a SecureEnvelope over the peer's
     * ratchet session. Returns the envelope JSON, or null on failure.
     */
    private fun encryptEnvelope(
        toNodeId: String,
        peerPubB64: String,
        body: String,
        attachment: String?,
        groupId: String?,
        msgId: String,
    ): String? =
        try {
            val session = ratchetStore.getOrCreateInitiator(
                toNodeId,
                Crypto.fromB64(peerPubB64),
                identity.keyPair(),
            )
            // Body, attachment and name are encrypted; ts and groupId are added in plain JSON.
            val bodyJson = JSONObject().apply {
                put("body", body)
                if (attachment != null) put("attachment", attachment)
                put("name", identity.displayName)
            }.toString().toByteArray(Charsets.UTF_8)
            val envelope = SecureEnvelope.encrypt(session, identity.publicKey, msgId, bodyJson)
            ratchetStore.persist(toNodeId, session)
            val out = envelope.toJson()
            out.put("ts", System.currentTimeMillis())
            if (groupId != null) out.put("groupId", groupId)
            out.toString()
        } catch (e: Exception) {
            Log.e(TAG, "encryptEnvelope failed to=$toNodeId: ${e.message}")
            null
        }

    /**
     * Reverse: decodes the payload into a SecureEnvelope and decrypts it with the responder
     * ratchet session, which is persisted on success. On failure the session is cleared.
     */
    private fun decryptEnvelope(fromId: String, payload: String): JSONObject? {
        return try {
            val json = JSONObject(payload)
            // Payload without a ratchet key (dh) — fall back to the legacy scheme.
            if (!json.has("dh") || json.optString("dh").isEmpty()) {
                return decryptPayloadLegacy(payload)
            }
            val envelope = SecureEnvelope.fromJson(json) ?: return null
            val session = ratchetStore.getOrCreateResponder(
                fromId,
                Crypto.fromB64(envelope.srcPub),
                Crypto.fromB64(envelope.dh),
                identity.keyPair(),
            )
            val body = SecureEnvelope.decrypt(session, envelope)
            ratchetStore.persist(fromId, session)
            JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            // Drop the session for this peer after a failure.
            Log.e(TAG, "decryptEnvelope failed from=$fromId: ${e.message}")
            ratchetStore.clear(fromId)
            null
        }
    }

    /** Legacy payload (no dh): static DH + HKDF + decrypt. */
    private fun decryptPayloadLegacy(payload: String): JSONObject? {
        val priv = myPriv ?: return null
        return try {
            val json = JSONObject(payload)
            val senderPub = json.optString("senderPub").let(Crypto::fromB64)
            if (senderPub.isEmpty()) return null
            val salt = ByteArray(32) // zero salt
            val shared = Crypto.dh(priv, senderPub)
            val key = Crypto.hkdf(salt, shared, INFO.toByteArray(Charsets.UTF_8), 32)
            val packet = EncryptedPacket(
                json.optString("iv").let(Crypto::fromB64),
                json.optString("ct").let(Crypto::fromB64),
            )
            val raw = Crypto.decrypt(packet, key)
            JSONObject(String(raw, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }

    /** Public key of the peer: server lookup if available, otherwise the stored contact's key. */
    private suspend fun peerPub(nodeId: String): String? {
        val fromServer = client.lookup(nodeId)?.pub?.takeIf { it.isNotEmpty() }
        if (fromServer == null) return contactRepository.get(nodeId)?.publicKeyB64?.takeIf { it.isNotEmpty() }
        // cache the server key in the contact
        val existing = contactRepository.get(nodeId)
        if (existing == null || existing.publicKeyB64 != fromServer) {
            contactRepository.upsert(
                Contact(
                    id = nodeId,
                    displayName = existing?.displayName ?: nodeId.take(12),
                    publicKeyB64 = fromServer,
                    transport = Transport.REMOTE,
                    lastSeen = System.currentTimeMillis(),
                    isFriend = existing?.isFriend ?: false,
                )
            )
        }
        return fromServer
    }

    /** Routes incoming inbox items by kind. */
    private suspend fun handleInbox(items: List<ChatInboxItem>) {
        for (item in items) {
            when (item.kind) {
                "dm" -> handleDm(item)
                "groupmsg" -> handleGroupMsg(item)
                "groupinvite" -> handleGroupInvite(item)
                "friendreq" -> handleFriendReq(item)
                "friendack" -> handleFriendAck(item)
            }
        }
    }

    private suspend fun handleFriendReq(item: ChatInboxItem) {
        val j = runCatching { JSONObject(item.payload) }.getOrNull() ?: return
        val name = j.optString("fromName").ifEmpty { item.fromId.take(12) }
        // Store the requester as a contact, not yet a friend; an existing friend is kept as is.
        val pub = j.optString("fromPub")
        if (pub.isNotEmpty() && !contactRepository.isFriend(item.fromId)) {
            contactRepository.upsert(
                Contact(
                    id = item.fromId, displayName = name, publicKeyB64 = pub,
                    transport = Transport.REMOTE, lastSeen = System.currentTimeMillis(), isFriend = false,
                )
            )
        }
        _friendRequests.value = (_friendRequests.value + RemoteFriendRequest(item.fromId, name))
            .distinctBy { it.fromId }
    }

    private suspend fun handleFriendAck(item: ChatInboxItem) {
        val j = runCatching { JSONObject(item.payload) }.getOrNull() ?: return
        val accept = j.optBoolean("accept")
        val name = j.optString("fromName").ifEmpty { item.fromId.take(12) }
        val pub = j.optString("fromPub")
        if (accept && pub.isNotEmpty()) {
            // Accepted: store the peer as a friend.
            contactRepository.upsert(
                Contact(
                    id = item.fromId, displayName = name, publicKeyB64 = pub,
                    transport = Transport.REMOTE, lastSeen = System.currentTimeMillis(), isFriend = true,
                )
            )
        }
        if (accept) refreshFriends()
    }

    private suspend fun handleDm(item: ChatInboxItem) {
        val j = runCatching { JSONObject(item.payload) }.getOrNull() ?: return
        val msgId = j.optString("msgId")
        // Skip messages already stored under this msgId.
        if (msgId.isNotEmpty() && messageRepository.existsByMsgId(msgId)) return

        val plainObj = decryptEnvelope(item.fromId, item.payload) ?: run {
            Log.e(TAG, "handleDm: decrypt failed from=${item.fromId} (drop)")
            return
        }
        val body = plainObj.optString("body")
        val attachment = plainObj.optString("attachment").takeIf { it.isNotEmpty() }
        val senderName = plainObj.optString("name")
        // Make sure the sender is known as a contact.
        if (senderName.isNotEmpty()) ensureSenderContact(item.fromId, senderName)

        messageRepository.save(
            ChatMessage(
                msgId = msgId.ifEmpty { null },
                conversationId = item.fromId,
                senderId = item.fromId,
                body = body,
                timestamp = j.optLong("ts", System.currentTimeMillis()),
                direction = Direction.INCOMING,
                transport = Transport.REMOTE,
                status = MessageStatus.DELIVERED,
                attachment = attachment,
            )
        )
    }

    private suspend fun handleGroupMsg(item: ChatInboxItem) {
        val j = runCatching { JSONObject(item.payload) }.getOrNull() ?: return
        val groupId = j.optString("groupId")
        if (groupId.isEmpty()) return
        val msgId = j.optString("msgId")
        if (msgId.isNotEmpty() && messageRepository.existsByMsgId(msgId)) return

        val plainObj = decryptEnvelope(item.fromId, item.payload) ?: run {
            Log.e(TAG, "handleGroupMsg: decrypt failed from=${item.fromId} (drop)")
            return
        }
        val body = plainObj.optString("body")
        val attachment = plainObj.optString("attachment").takeIf { it.isNotEmpty() }
        val senderName = plainObj.optString("name")
        if (senderName.isNotEmpty()) ensureSenderContact(item.fromId, senderName)

        messageRepository.save(
            ChatMessage(
                msgId = msgId.ifEmpty { null },
                conversationId = groupId, // group thread
                senderId = item.fromId,
                body = body,
                timestamp = j.optLong("ts", System.currentTimeMillis()),
                direction = Direction.INCOMING,
                transport = Transport.REMOTE,
                status = MessageStatus.DELIVERED,
                attachment = attachment,
            )
        )
    }

    private suspend fun handleGroupInvite(item: ChatInboxItem) {
        val j = runCatching { JSONObject(item.payload) }.getOrNull() ?: return
        val groupId = j.optString("groupId")
        val groupName = j.optString("groupName").ifEmpty { groupId.take(12) }
        if (groupId.isEmpty()) return
        // Idempotency: The invite should not overwrite an existing group.
        if (groupRepository.get(groupId) != null) return
        groupRepository.upsert(ChatGroup(groupId = groupId, name = groupName, memberIds = emptyList()))
        contactRepository.upsert(
            Contact(
                id = groupId, displayName = groupName, publicKeyB64 = "",
                transport = Transport.REMOTE, lastSeen = System.currentTimeMillis(), isFriend = true,
            )
        )
    }

    /** Adds the sender as a contact when we do not yet have their public key. */
    private suspend fun ensureSenderContact(nodeId: String, name: String) {
        val existing = contactRepository.get(nodeId)
        if (existing != null && existing.publicKeyB64.isNotEmpty()) return
        val pub = client.lookup(nodeId)?.pub.orEmpty()
        contactRepository.upsert(
            Contact(
                id = nodeId, displayName = name, publicKeyB64 = pub,
                transport = Transport.REMOTE, lastSeen = System.currentTimeMillis(), isFriend = false,
            )
        )
    }

    private companion object {
        private const val TAG = "RemoteChatManager"
        private const val INFO = "apiin-chat-v1"
    }
}
