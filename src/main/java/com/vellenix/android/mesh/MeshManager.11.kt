/*
 * Coordinates one mesh node: it holds identity, contacts, the BLE link, ratchet sessions, a peer
 * directory and a file logger, and exposes gateways, peers and diagnostics as state flows. An
 * incoming gateway response first teaches a route back to its source. If the response is addressed
 * to this node, it is decrypted with an initiator ratchet session and its text completes the
 * deferred waiting under its reqId; otherwise it is forwarded with a smaller ttl. Outgoing JSON
 * goes over BLE when the preferred endpoint is connected and is also broadcast by radio. Seen
 * message ids are bounded by age and by count.
 */
package com.vellenix.android.mesh

import android.content.Context
import android.preference.PreferenceManager
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetHeader
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.log.FileLogger
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class MeshManager(private val appContext: Context) {
    private val identity = IdentityManager(appContext)
    private val contactRepository = ContactRepository(appContext)
    private val bleLink = BleVelleNix(appContext)
    private val ratchetStore = RatchetStore()
    private val fileLog = FileLogger(appContext)
    private val directory = PeerDirectory(PreferenceManager.getDefaultSharedPreferences(appContext))
    // msgId → Zeitpunkt des ersten Empfangs, für Duplikat-Erkennung
    private val seen = ConcurrentHashMap<String, Long>()

    private val _gateways = MutableStateFlow<List<MeshGateway>>(emptyList())
    /**
     * Pairs each gateway with a timestamp that publishGateways checks for staleness.
     */
    private val gatewayMap = LinkedHashMap<String, Pair<MeshGateway, Long>>()
    /**
     * Deferreds keyed by reqId; handleGwResp completes them with the decrypted UTF-8 reply.
     */
    private val pendingRequests = HashMap<String, CompletableDeferred<String>>()
    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    private val _diag = MutableStateFlow<List<String>>(emptyList())
    // File-Transfer-Ereignisse, max 200 Einträge.
    private val fileTransferEvents = ConcurrentLinkedQueue<String>()
    fun fileTransferSnapshot(): List<String> = fileTransferEvents.toList()
    /**
     * getString and getInt throw when the fields are missing, and those calls sit outside the try.
     * A decrypt failure returns without completing the deferred. An unknown reqId leaves nothing
     * completed.
     */
    private fun handleGwResp(endpointId: String, json: JSONObject) {
        val reqId = json.optString("reqId")
        val dst = json.optString("dst")
        val ttl = json.optInt("ttl", 0)
        val src = json.optString("src")
        val srcPub = Crypto.fromB64(json.optString("srcPub"))
        // Route learning VOR jeder Entscheidung: Response kam hier an → dieser
        // endpoint führt zurück zum Source.
        learnRoute(src, endpointId)
        if (dst == identity.nodeId) {
            val hdr = RatchetHeader(Crypto.fromB64(json.getString("dh")),
                json.getInt("pn"), json.getInt("n"))
            val packet = EncryptedPacket(Crypto.fromB64(json.getString("iv")),
                Crypto.fromB64(json.getString("ct")))
            val plain = try {
                getOrCreateInitiatorSession(src, srcPub).decrypt(hdr, packet)
            } catch (_: Exception) { return }
            pendingRequests[reqId]?.complete(String(plain, Charsets.UTF_8))
        } else if (ttl > 0) {
            forwardToOthers(endpointId, json, ttl - 1, dst)
        }
    }

    private fun publishGateways() {
        val now = System.currentTimeMillis()
        // An entry stamped 200,000 ms ago exceeds 180,000 ms, so it is dropped before publishing.
        gatewayMap.entries.removeAll { now - it.value.second > 180_000L } // 3 min stale threshold
        // The newest updatedAt comes first.
        _gateways.value = gatewayMap.values.map { it.first }.sortedByDescending { it.updatedAt }
    }
    private fun getOrCreateInitiatorSession(peerId: String, peerPub: ByteArray) =
        ratchetStore.getOrCreateInitiator(peerId, peerPub, identity.keyPair())
    private fun getOrCreateResponderSession(srcPeerId: String, srcPub: ByteArray, ephPub: ByteArray) =
        ratchetStore.getOrCreateResponder(srcPeerId, srcPub, ephPub, identity.keyPair())
    suspend fun upsertContact(id: String, name: String, publicKey: ByteArray) {
        // isFriend persistent behalten — manuell adds bleiben Friends, unsure-bleiben-unsure.
        val cur = contactRepository.isFriend(id)
        contactRepository.upsert(Contact(id, name, Crypto.b64(publicKey), Transport.MESH,
            System.currentTimeMillis(), isFriend = cur))
    }
    /** Friend-Zuordnung setzen. */
    private suspend fun setFriend(id: String, name: String, publicKey: ByteArray, friend: Boolean) {
        // The upsert runs first so that the explicit flag set next is not replaced by the
        // preserved value.
        upsertContact(id, name, publicKey)
        contactRepository.setFriend(id, friend)
    }
    private fun sendBytes(nodeId: String, json: JSONObject, preferWifi: Boolean = false): Boolean {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // Targeted BLE (wenn direct connected), plus Radio-Broadcast für Wider Reach
        val preferred = directory.primaryEndpoint(nodeId) ?: nodeId
        val sentBle = if (bleLink.isConnected(preferred)) bleLink.send(preferred, bytes) else false
        radioBroadcast(bytes)
        // The result reports only the targeted BLE send; the radio broadcast happens either way
        // and its outcome is not returned.
        return sentBle
    }
    private fun isSeen(msgId: String) = seen.containsKey(msgId)
    private fun markSeen(msgId: String) {
        val now = System.currentTimeMillis()
        seen[msgId] = now
        // Cleanup alte Einträge
        seen.entries.removeIf { now - it.value > SEEN_TTL_MS }
        while (seen.size > MAX_SEEN) {
            // Keys are taken in the ConcurrentHashMap's iteration order until at most 512 remain.
            val oldest = seen.keys.firstOrNull() ?: break
            seen.remove(oldest)
        }
    }
    private fun publishPeers() { _peers.value = directory.all() }
    private fun logDiag(msg: String) {
        fileLog.log("[diag] $msg")
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$ts $msg"
        // A new list is built each time, so the flow emits it, and only the last 500 lines are
        // kept.
        _diag.value = (_diag.value + line).takeLast(500)
    }
    private fun logTransfer(msg: String) {
        fileLog.log("[transfer] $msg")
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        fileTransferEvents.add("$ts $msg")
        // poll removes from the head, so the earliest events go first until 200 remain.
        while (fileTransferEvents.size > 200) {
            fileTransferEvents.poll()
        }
    }
    // Weniger Nachbarn → höhere Rebroadcast-Wahrscheinlichkeit
    private fun rebroadcastProbability(neighborCount: Int): Double = when {
        neighborCount <= 2 -> 1.0
        // For example, four neighbors fall into this band and give 0.8.
        neighborCount <= 5 -> 0.8
        else -> 0.6
    }
    companion object {
        private const val MAX_SEEN = 512
        /**
         * Five minutes, which is 300,000 ms.
         */
        private const val SEEN_TTL_MS = 5L * 60_000
    }

    private class FileMeta(
        val fileId: String,
        val fileName: String,
        val mime: String,
        val size: Int,
        val sha256: String,
        val src: String,
        val srcPub: ByteArray,
        val displayName: String,
        val ts: Long,
        val dst: String
    )

    /**
     * Holds the chunks of one incoming file by index, together with the expected total and the
     * sender's metadata.
     */
    private class FileReassembly(
        val fileId: String,
        val total: Int,
        val fileName: String,
        val mime: String,
        val size: Int,
        val src: String,
        val srcPub: ByteArray,
        val displayName: String,
        val ts: Long
    ) {
        val parts = ConcurrentHashMap<Int, ByteArray>()
        val firstSeen = System.currentTimeMillis()
        /**
         * These are Volatile so that writes from one thread are visible to readers on other
         * threads.
         */
        @Volatile var lastReqTime: Long = 0L
        @Volatile var reqCount: Int = 0
    }

    /**
     * Mutable per-stream state: a header byte buffer, a flag telling whether the header was
     * parsed, and a stream collecting the bytes.
     */
    private class FileReceiver {
        var fileId: String? = null
        var headerParsed: Boolean = false
        var headerBuf: ByteArray = ByteArray(0)
        val buffer = ByteArrayOutputStream()
    }

    private class FileSendTask(
        val fileId: String,
        val fileName: String,
        val mime: String,
        val totalChunks: Int
    )

    /**
     * When no ts is passed, it defaults to the construction time.
     */
    private class SentFile(
        val fileName: String,
        val mime: String,
        val path: String,
        val totalChunks: Int,
        val ts: Long = System.currentTimeMillis()
    )
}
