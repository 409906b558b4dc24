/*
 * Builds the JSON frames a mesh node sends and hands them to the BLE link or to a per-endpoint
 * reliable channel. Frame types include HELLO, public lobby messages, friend requests and acks,
 * file metadata, and ratchet-encrypted messages. Files over 1 MiB go out in three steps: a
 * filemeta JSON sent reliably, then a stream holding a length-prefixed file id, the file bytes,
 * and a finish. Shared state includes the endpoints already greeted, a bounded lobby history, a
 * per-file metadata map, and flows of incoming and sent friend requests. Work launched on the
 * scope runs under a SupervisorJob, so one failing child does not cancel the others.
 */
package com.vellenix.android.mesh

import android.content.Context
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetSession
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.transport.reliable.ReliableChannel
import com.vellenix.android.transport.reliable.ReliableLayer
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MeshManager(private val context: Context) {

    private val identity = IdentityManager(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val bleLink = BleVelleNix(context, scope)
    /**
     * Stays null until assigned; while null, a HELLO carries an empty "ip" string.
     */
    private var lan: LanTransport? = null

    /**
     * Pending incoming friend requests. Accepting or declining removes every entry with that
     * peerId.
     */
    private val _friendRequests = MutableStateFlow<List<FriendRequest>>(emptyList())
    /**
     * Peer ids we have sent a request to. It is a Set, so requesting the same peer twice adds
     * nothing.
     */
    private val _sentFriendRequests = MutableStateFlow<Set<String>>(emptySet())

    private val directory = PeerDirectory()

    // Endpoints we've already sent our HELLO to.
    private val sentHello = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    // Recent public-lobby messages, replayed to nodes that connect later. Bounded.
    private val lobbyHistory = java.util.ArrayDeque<JSONObject>()
    // Counter appended to the base-36 timestamp of generated lobby msgIds.
    private val msgSeq = AtomicLong(0L)

    // Reliable channels, one per endpoint.
    private val reliableLayer = ReliableLayer()

    /**
     * The cutoff is inclusive: a payload of exactly 1048576 bytes takes sendFile, while 1048577
     * bytes takes the reliable stream.
     */
    fun sendLargeFile(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // Up to 1 MiB goes through the regular file path; larger files use the reliable channel.
        if (data.size <= 1024 * 1024) {
            sendFile(peer, name, mime, data)
            return
        }
        sendReliableFileToPeer(peer, name, mime, data)
    }

    /**
     * Has no size split of its own: every lobby file, whatever its size, goes through
     * broadcastFileToLobby.
     */
    suspend fun broadcastLargeFileToLobby(name: String, mime: String, data: ByteArray) {
        broadcastFileToLobby(name, mime, data)
    }

    private fun reliableSend(endpointId: String, frame: ByteArray) {
        // Prefixes the frame with the FC_RELIABLE byte (0), so a 10-byte frame is queued as 11
        // bytes.
        val b = ByteArray(1 + frame.size).apply { this[0] = FC_RELIABLE; System.arraycopy(frame, 0, this, 1, frame.size) }
        bleLink.sendReliableQueued(endpointId, b)
    }

    private fun reliableChannel(endpointId: String): ReliableChannel {
        val ch = reliableLayer.channel(endpointId)
        // Listeners are installed only while dataListener is null. Later calls for the same
        // endpoint reuse the channel without replacing its handlers.
        if (ch.dataListener == null) {
            ch.dataListener = { data -> handleReliableData(endpointId, data) }
            ch.finishListener = { handleReliableFinish(endpointId) }
        }
        return ch
    }

    /**
     * The first byte holds the id length. A 32-character hex id gives a 33-byte head whose first
     * byte is 32.
     */
    private fun reliableFileHead(fileId: String): ByteArray {
        val idBytes = fileId.toByteArray(Charsets.UTF_8)
        val head = ByteArray(1 + idBytes.size)
        head[0] = idBytes.size.toByte()
        System.arraycopy(idBytes, 0, head, 1, idBytes.size)
        return head
    }

    private fun writeReliableFile(ch: ReliableChannel, fileId: String, data: ByteArray) {
        // The head goes in its own write before the data, so it precedes the file bytes on the
        // channel. finish() then marks the end of that file's stream.
        ch.write(reliableFileHead(fileId)) // small head message
        ch.write(data)
        ch.finish()
    }

    /**
     * Holds FileMeta keyed by fileId. It is a concurrent map, so it can be accessed across
     * threads.
     */
    private val fileMeta = java.util.concurrent.ConcurrentHashMap<String, FileMeta>()

    /**
     * Identifies the sender by nodeId and base64 public key. "dst" is added only when non-empty,
     * so an empty dst yields a frame with no destination field.
     */
    private fun buildFileMeta(fileId: String, name: String, mime: String, size: Int, sha256: String, dst: String): JSONObject =
        JSONObject().apply {
            put("type", TYPE_FILEMETA)
            put("fileId", fileId); put("fileName", name); put("mime", mime)
            put("size", size); put("sha256", sha256)
            put("src", identity.nodeId); put("srcPub", Crypto.b64(identity.publicKey))
            put("name", identity.displayName)
            put("ts", System.currentTimeMillis()); put("ttl", DEFAULT_TTL)
            if (dst.isNotEmpty()) put("dst", dst)
        }

    // Large file → DM over a reliable BLE stream.
    private fun sendReliableFileToPeer(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // A random UUID with dashes removed, which leaves 32 hex characters.
        val fileId = UUID.randomUUID().toString().replace("-", "")
        val sha = Crypto.sha256Hex(data)
        markSeen(fileId)
        // Metadata is recorded locally before the endpoint lookup, so the entry exists even if the
        // method returns early below.
        fileMeta[fileId] = FileMeta(fileId, name, mime, data.size, sha, identity.nodeId, identity.publicKey,
            identity.displayName, System.currentTimeMillis(), peer.peerId)
        logDiag("dm-filemeta $fileId ${data.size}B")
        val meta = buildFileMeta(fileId, name, mime, data.size, sha, peer.peerId).toString().toByteArray(Charsets.UTF_8)
        // With no known endpoint for the peer, nothing is sent over the link.
        val endpoint = directory.primaryEndpoint(peer.peerId) ?: return
        // File metadata first, then the file itself over the reliable channel.
        bleLink.sendReliable(endpoint, meta)
        // Runs after the metadata send, so the filemeta frame goes out ahead of the stream.
        writeReliableFile(reliableChannel(endpoint), fileId, data)
    }

    private fun buildPubMsg(body: String, attachment: String?): JSONObject =
        JSONObject().apply {
            put("type", TYPE_PUBMSG)
            // Joins the base-36 time and the base-36 sequence with no separator. For example, time
            // 1000 gives "rs" and sequence 1 gives "1", so the id is "rs1".
            put("msgId", System.currentTimeMillis().toString(36) + msgSeq.incrementAndGet().toString(36))
            put("src", identity.nodeId)
            put("srcPub", Crypto.b64(identity.publicKey))
            put("name", identity.displayName)
            put("body", body)
            if (attachment != null) put("attachment", attachment)
            put("ts", System.currentTimeMillis())
            put("ttl", DEFAULT_TTL)
        }

    // Caches a lobby message for later replay to late-joining nodes.
    private fun cacheLobby(json: JSONObject) {
        // Appends, then trims from the front. With LOBBY_HISTORY_MAX at 50, the 51st message
        // evicts the oldest.
        synchronized(lobbyHistory) {
            lobbyHistory.addLast(json)
            while (lobbyHistory.size > LOBBY_HISTORY_MAX) lobbyHistory.removeFirst()
        }
    }

    // Replays the recent lobby to a newly-connected node.
    private fun replayLobbyHistory(nodeId: String) {
        // Copies the history under the lock and sends outside it, so slow sends never block
        // cacheLobby.
        val snapshot = synchronized(lobbyHistory) { lobbyHistory.toList() }
        if (snapshot.isEmpty()) return
        logDiag("lobby-replay $nodeId ${snapshot.size}")
        for (msg in snapshot) sendBytes(nodeId, msg)
    }

    fun sendGatewayRequest(peer: MeshPeer, text: String) {
        // Sent to the peer as a message flagged for the gateway.
        sendMessage(peer, text, true)
    }

    // Friends: consent-based. A request is sent; the recipient must Accept (mutual add) or Decline.
    fun sendFriendRequest(peer: MeshPeer) {
        // Each call makes a fresh reqId, even when sending to the same peer again.
        val obj = JSONObject().apply {
            put("type", TYPE_FRIEND_REQ); put("reqId", UUID.randomUUID().toString())
            put("src", identity.nodeId); put("srcPub", Crypto.b64(identity.publicKey))
            put("name", identity.displayName)
            put("dst", peer.peerId); put("ttl", DEFAULT_TTL)
        }
        floodToAll(obj)
        _sentFriendRequests.value = _sentFriendRequests.value + peer.peerId
    }

    /**
     * The ack is flooded first. The friend is then stored on the scope, asynchronously, and the
     * request is dropped from the pending list.
     */
    fun acceptFriendRequest(req: FriendRequest) {
        val obj = JSONObject().apply {
            put("type", TYPE_FRIEND_ACK); put("reqId", UUID.randomUUID().toString())
            put("src", identity.nodeId); put("srcPub", Crypto.b64(identity.publicKey))
            put("name", identity.displayName)
            put("dst", req.peerId); put("ttl", DEFAULT_TTL)
        }
        floodToAll(obj)
        scope.launch { setFriend(req.peerId, req.displayName, req.publicKey, true) }
        _friendRequests.value = _friendRequests.value.filterNot { it.peerId == req.peerId }
    }

    /**
     * Only removes the request locally; no frame is sent back to the requester.
     */
    fun declineFriendRequest(req: FriendRequest) {
        _friendRequests.value = _friendRequests.value.filterNot { it.peerId == req.peerId }
    }

    // Relays a message from the internet into the mesh as a broadcast.
    fun relayFromInternet(text: String) {
        broadcast(text)
    }

    // Sends our HELLO to the endpoint; it's remembered as sent only after a reliable delivery.
    private fun sendHello(endpointId: String) {
        // An endpoint marked as greeted is skipped entirely, including the radio broadcast.
        if (sentHello.contains(endpointId)) return
        val hello = JSONObject().apply {
            put("type", TYPE_HELLO)
            put("peerId", identity.nodeId)
            put("name", identity.displayName)
            put("pub", Crypto.b64(identity.publicKey))
            put("caps", buildCapabilities().toCompact())
            // Lists neighbour node ids as a comma-separated string, for example "a,b", or an empty
            // string when there are none.
            put("nei", getTopology().neighbors().joinToString(",") { it.nodeId })
            put("ip", lan?.localIp() ?: "")
        }
        logDiag("send-hello $endpointId ${hello.toString().length}B")
        // Reliable HELLO: the peer learns our pubkey from it.
        val sent = bleLink.sendReliable(endpointId, hello.toString().toByteArray())
        // Also announced over the radio broadcast.
        radioBroadcast(hello.toString().toByteArray())
        // Recorded only when sendReliable returns true, so a failed send is retried on the next
        // call. The radio broadcast, by contrast, happens on every attempt that reaches this
        // point.
        if (sent) sentHello.add(endpointId)
    }

    // ---------------- Media (file/image) ----------------

    private fun buildAttachment(name: String, mime: String, data: ByteArray): String =
        JSONObject().apply {
            put("name", name)
            put("mime", mime)
            put("size", data.size)
            // Embeds the whole payload as unwrapped base64 in the JSON, unlike
            // persistAttachmentFile, which stores a path.
            put("data", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP))
        }.toString()

    // Saves into app-specific external storage (falling back to the internal files dir) and returns
    // a lightweight reference {name,mime,size,path}.
    private fun persistAttachmentFile(name: String, mime: String, data: ByteArray): String {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "attachments").also { runCatching { it.mkdirs() } }
        // A filename extension of 1 to 8 characters is kept, so "photo.jpeg" gives "jpeg". A name
        // with no dot, or an extension such as "verylongext" (11 characters), falls back to
        // extForMime.
        val ext = name.substringAfterLast('.', "").takeIf { it.length in 1..8 } ?: extForMime(mime)
        val file = File(dir, UUID.randomUUID().toString().replace("-", "") + "." + ext)
        // Failures from mkdirs and writeBytes are caught, and the reference JSON is returned in
        // either case.
        runCatching { file.writeBytes(data) }
        return JSONObject().apply {
            put("name", name); put("mime", mime); put("size", data.size); put("path", file.absolutePath)
        }.toString()
    }

    /**
     * Matches by substring in order, so "image/jpeg" gives "jpg". Any unmatched type gives "bin".
     */
    private fun extForMime(mime: String): String = when {
        mime.contains("jpeg") || mime.contains("jpg") -> "jpg"
        mime.contains("png") -> "png"
        mime.contains("gif") -> "gif"
        mime.contains("webp") -> "webp"
        mime.contains("mp4") -> "mp4"
        mime.contains("pdf") -> "pdf"
        else -> "bin"
    }

    // ---------------- Crypto ----------------

    private fun buildEncryptedMessage(type: String, session: RatchetSession, dstPeerId: String, text: String, gateway: Boolean, msgId: String = UUID.randomUUID().toString()): JSONObject {
        // encrypt returns a header (dh, pn, n) and a packet (iv, ciphertext). The binary fields
        // are base64-encoded with Crypto.b64.
        val (header, packet) = session.encrypt(text.toByteArray(Charsets.UTF_8))
        return JSONObject().apply {
            put("type", type)
            put("msgId", msgId)
            put("src", identity.nodeId)
            put("srcPub", Crypto.b64(identity.publicKey))
            put("dst", dstPeerId)
            put("ttl", DEFAULT_TTL)
            put("gateway", gateway)
            put("dh", Crypto.b64(header.dh))
            put("pn", header.pn)
            put("n", header.n)
            put("iv", Crypto.b64(packet.iv))
            put("ct", Crypto.b64(packet.ciphertext))
        }
    }

    // Gateway payload, encrypted with the session; dst identifies the counterpart of this session.
    private fun buildGatewayPayload(type: String, reqId: String, dstPeerId: String, plaintext: String, session: RatchetSession): JSONObject {
        // Uses the same ratchet envelope as buildEncryptedMessage, but is keyed by reqId and has
        // no "gateway" flag.
        val (header, packet) = session.encrypt(plaintext.toByteArray(Charsets.UTF_8))
        return JSONObject().apply {
            put("type", type)
            put("reqId", reqId)
            put("src", identity.nodeId)
            put("srcPub", Crypto.b64(identity.publicKey))
            put("dst", dstPeerId)
            put("ttl", DEFAULT_TTL)
            put("dh", Crypto.b64(header.dh))
            put("pn", header.pn)
            put("n", header.n)
            put("iv", Crypto.b64(packet.iv))
            put("ct", Crypto.b64(packet.ciphertext))
        }
    }

    companion object {
        private const val FC_RELIABLE: Byte = 0
        /**
         * Every frame built here that carries a "ttl" field sets it to this value.
         */
        private const val DEFAULT_TTL = 7
        private const val LOBBY_HISTORY_MAX = 50
        private const val TYPE_HELLO = "hello"
        private const val TYPE_PUBMSG = "pubmsg"
        private const val TYPE_FILEMETA = "filemeta"
        private const val TYPE_FRIEND_REQ = "friendreq"
        private const val TYPE_FRIEND_ACK = "friendack"
    }
}
