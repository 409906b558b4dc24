package com.vellenix.android.mesh

import android.util.Log
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetHeader
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.transport.reliable.Crc32
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 8 of 11 of the MeshManager class. This part handles incoming
// hello, mesh, lobby and file-chunk messages, and the helpers that persist them.
// Members used here, declared in other parts:
//   private fun maybeRequestMissing(r: FileReassembly, now: Long)
//   private fun negotiateDirectLink(peer: MeshPeer)
//   private fun negotiateClassicLink(peer: MeshPeer)
//   fun announceHotspot()
//   private fun replayLobbyHistory(nodeId: String)
//   private fun persistAttachmentFile(name: String, mime: String, data: ByteArray): String
//   private fun updateTopologyFromHello(peerId: String, endpointId: String, neiStr: String?)
//   private fun learnRoute(src: String, endpointId: String)
//   private fun forwardToOthers(fromKey: String, json: JSONObject, newTtl: Int, dst: String? = null)
//   private fun sendDeliveryAck(dstPeerId: String, msgId: String)
//   private fun getOrCreateResponderSession(srcPeerId: String, srcPub: ByteArray, ephPub: ByteArray): RatchetSession
//   suspend fun upsertContact(id: String, name: String, publicKey: ByteArray)
//   private fun isSeen(msgId: String): Boolean
//   private fun markSeen(msgId: String)
//   private fun publishPeers()
//   private fun logDiag(msg: String)
//   private fun logTransfer(msg: String)
//   private class FileReassembly
class MeshManager {

    companion object {
        private const val TAG = "MeshManager"

        private const val MAX_FILE_BYTES = 64 * 1024 * 1024

        private const val REASSEMBLY_TIMEOUT_MS = 600_000L
    }

    private lateinit var identity: IdentityManager
    private lateinit var messageRepository: MessageRepository
    private lateinit var scope: CoroutineScope
    private var lan: LanTransport? = null
    private lateinit var _gatewayRequests: MutableSharedFlow<GatewayRequest>
    private lateinit var lanPeerIps: ConcurrentHashMap<String, String>
    private lateinit var directory: PeerDirectory
    private lateinit var ratchetStore: RatchetStore

    private lateinit var fileReassembly: ConcurrentHashMap<String, FileReassembly>
    private lateinit var completedFileIds: ConcurrentHashMap<String, Long>
    private lateinit var recentFileHashes: ConcurrentHashMap<String, Long>

    private fun handleLanHello(json: JSONObject) {
        val peerId = json.optString("peerId")
        if (peerId.isEmpty() || peerId == identity.nodeId) return
        updateTopologyFromHello(peerId, peerId, json.optString("nei").ifEmpty { null })

        val ip = json.optString("ip")
        if (ip.isNotEmpty() && lanPeerIps[peerId] != ip) {
            lanPeerIps[peerId] = ip
            lan?.setUnicastTargets(lanPeerIps.values.toSet())
            logDiag("lan-peer-ip $peerId=$ip")
        }

        val isNewPeer = !directory.containsNode(peerId)
        val peer = MeshPeer(
            peerId,
            json.optString("name"),
            Crypto.fromB64(json.optString("pub")),
            PeerCapabilities.fromJson(json.optJSONObject("caps"))
        )
        directory.upsert(peer, null, System.currentTimeMillis())
        publishPeers()

        // First sighting of this node: store it as a contact, try faster links and share lobby history.
        if (isNewPeer) {
            scope.launch { upsertContact(peer.peerId, peer.displayName, peer.publicKey) }
            negotiateDirectLink(peer)
            negotiateClassicLink(peer)
            announceHotspot()
            scope.launch { replayLobbyHistory(peerId) }
        }
    }

    private fun handleMsg(endpointId: String, json: JSONObject) {
        val msgId = json.optString("msgId")
        if (msgId.isNotEmpty() && isSeen(msgId)) return
        markSeen(msgId)

        val src = json.optString("src")
        val dst = json.optString("dst")
        var ttl = json.optInt("ttl", 0)
        val gateway = json.optBoolean("gateway", false)
        val srcPub = Crypto.fromB64(json.optString("srcPub"))
        learnRoute(src, endpointId)

        if (dst == identity.nodeId) {
            val header = RatchetHeader(
                dh = Crypto.fromB64(json.getString("dh")),
                pn = json.getInt("pn"),
                n = json.getInt("n")
            )
            val packet = EncryptedPacket(
                iv = Crypto.fromB64(json.getString("iv")),
                ciphertext = Crypto.fromB64(json.getString("ct"))
            )

            val plain = try {
                // The session is keyed by the sender's advertised identity (src), not by the
                // transport link the packet arrived on.
                val session = getOrCreateResponderSession(src, srcPub, header.dh)
                val decrypted = session.decrypt(header, packet)
                ratchetStore.persist(src, session)
                decrypted
            } catch (e: Exception) {
                Log.e(TAG, "handleMsg: ratchet decrypt failed from=${src}: ${e.message}")
                ratchetStore.clear(src)
                return
            }

            val rxMsgId = json.optString("msgId")
            if (rxMsgId.isNotEmpty()) sendDeliveryAck(src, rxMsgId)

            val content = String(plain, Charsets.UTF_8)
            val isFile = json.optString("type") == "file"
            scope.launch {
                messageRepository.save(
                    ChatMessage(
                        peerId = src,
                        senderId = src,
                        body = if (isFile) "" else content,
                        timestamp = System.currentTimeMillis(),
                        direction = Direction.INCOMING,
                        transport = Transport.MESH,
                        status = MessageStatus.DELIVERED,
                        attachmentUri = if (isFile) content else null
                    )
                )
                upsertContact(src, src.take(12), srcPub)
            }

            if (gateway && !isFile) _gatewayRequests.tryEmit(GatewayRequest(content, src))
        } else if (ttl > 0) {
            ttl -= 1

            forwardToOthers(endpointId, json, ttl, dst = dst)
        }
    }

    // Drops repeats, stores the lobby message and forwards it on with a decremented TTL.
    private fun handlePubMsg(endpointId: String, json: JSONObject) {
        val msgId = json.optString("msgId")
        if (msgId.isNotEmpty() && isSeen(msgId)) { Log.i(TAG, "pubmsg duplicate $msgId"); return }
        markSeen(msgId)
        val src = json.optString("src")
        val name = json.optString("name")
        val srcPub = Crypto.fromB64(json.optString("srcPub"))
        val body = json.optString("body")
        val attachment = json.optString("attachment").ifEmpty { null }
        val ts = json.optLong("ts", System.currentTimeMillis())
        var ttl = json.optInt("ttl", 0)
        Log.i(TAG, "pubmsg recv src=$src body=${body.take(40)} ttl=$ttl")
        persistLobbyMessage(src, name, srcPub, body, ts, attachment)
        if (ttl > 0) forwardToOthers(endpointId, json, ttl - 1)
    }

    private fun persistLobbyMessage(src: String, name: String, srcPub: ByteArray, body: String, ts: Long, attachment: String?) {
        scope.launch {
            messageRepository.save(
                ChatMessage(
                    peerId = "#lobby",
                    senderId = src,
                    body = body,
                    timestamp = ts,
                    direction = com.vellenix.android.core.model.Direction.INCOMING,
                    transport = com.vellenix.android.core.model.Transport.MESH,
                    status = com.vellenix.android.core.model.MessageStatus.DELIVERED,
                    attachmentUri = attachment
                )
            )
            if (src.isNotEmpty()) {
                upsertContact(src, name.ifEmpty { src.take(12) }, srcPub)
            }
        }
    }

    private fun handleFileChunk(endpointId: String, json: JSONObject) {
        val fileId = json.optString("fileId")
        val seq = json.optInt("seq", -1)
        val total = json.optInt("total", 0)
        val fileName = json.optString("fileName")
        val mime = json.optString("mime")
        val size = json.optInt("size", 0)
        val src = json.optString("src")
        val srcPub = Crypto.fromB64(json.optString("srcPub"))
        val name = json.optString("name")
        val ts = json.optLong("ts", System.currentTimeMillis())
        val b64 = json.optString("data")
        if (fileId.isEmpty() || seq < 0 || total <= 0 || seq >= total || size <= 0 || size > MAX_FILE_BYTES) return
        if (b64.isEmpty()) return
        if (completedFileIds.containsKey(fileId)) return
        // atomic get-or-create so concurrent chunks of one file share a single reassembly
        val fr = fileReassembly.getOrPut(fileId) {
            FileReassembly(fileId, total, fileName, mime, size, src, srcPub, name, ts)
        }
        val data = try {
            Crypto.fromB64(b64)
        } catch (e: Exception) {
            return
        }
        // A chunk whose CRC32 doesn't match is dropped before it is stored; chunks
        // without a crc field skip the check.
        val crc = json.optLong("crc", -1L)
        if (crc >= 0L && Crc32.crc(data, 0, data.size) != crc) {
            logDiag("filechunk-crc-bad $fileId seq=$seq"); logTransfer("CRC-BAD $fileId seq=$seq"); return
        }
        if (fr.parts.putIfAbsent(seq, data) != null) return
        if (fr.parts.size == 1) { logDiag("filechunk-start $fileId total=$total size=$size"); logTransfer("RCV $fileId total=$total size=$size") }
        if (fr.parts.size and 0xFF == 0) logDiag("filechunk-progress $fileId got=${fr.parts.size}/$total")

        // drop a reassembly that has been pending for too long
        val nowMs = System.currentTimeMillis()
        if (nowMs - fr.firstSeen > REASSEMBLY_TIMEOUT_MS) {
            fileReassembly.remove(fileId)
            return
        }
        // ask the sender for chunks that are still missing
        maybeRequestMissing(fr, nowMs)

        if (fr.parts.size < total) return
        if (!fileReassembly.remove(fileId, fr)) return

        val baos = ByteArrayOutputStream()
        for (i in 0 until total) {
            val part = fr.parts[i] ?: return
            baos.write(part)
        }
        val fileBytes = baos.toByteArray()
        if (fileBytes.size != size) { logDiag("filechunk-size-mismatch $fileId ${fileBytes.size} != $size"); logTransfer("MISMATCH $fileId ${fileBytes.size}!=$size"); return }
        logDiag("file-reassembled $fileId ${fileBytes.size}B"); logTransfer("DONE $fileId ${fileBytes.size}B")
        val fileHash = Crypto.sha256Hex(fileBytes)
        // A byte-identical file already stored is dropped without persisting a duplicate.
        // putIfAbsent returns the prior stored value.
        if (recentFileHashes.putIfAbsent(fileHash, System.currentTimeMillis()) != null) {
            logDiag("filechunk-dup-hash $fileId (already stored)"); logTransfer("DUP $fileId ${fileBytes.size}B")
            completedFileIds[fileId] = System.currentTimeMillis(); return
        }
        completedFileIds[fileId] = System.currentTimeMillis()
        val attachment = persistAttachmentFile(fileName, mime, fileBytes)
        persistLobbyMessage(src, name, srcPub, "", ts, attachment)
    }

}
