package com.vellenix.android.mesh

import android.content.Context
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.link.LinkFrame
import com.vellenix.android.mesh.link.LinkFrameCodec
import com.vellenix.android.mesh.link.LinkQualityTracker
import com.vellenix.android.mesh.topology.LinkQuality
import com.vellenix.android.transport.reliable.ReliableLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class MeshManager private constructor(
    context: Context,
    private val identity: IdentityManager,
    private val contactRepository: ContactRepository
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val directory = PeerDirectory()
    private val linkQuality = LinkQualityTracker(scope)

    private val bleLink: BleVelleNix = BleVelleNix(context, scope)

    // Reliable-layer frames go out with a leading 0x00 marker byte.
    private val reliableLayer = ReliableLayer(scope) { endpointId, bytes ->
        val out = ByteArray(bytes.size + 1)
        out[0] = 0x00
        bytes.copyInto(out, 1)
        bleLink.send(endpointId, out)
    }

    companion object

    private fun floodToAll(json: JSONObject, wifiFallback: Boolean) {
        val bytes = json.toString().toByteArray()
        for (addr in bleLink.connectedAddresses) bleLink.send(addr, bytes)
        radioBroadcast(bytes)
    }

    private fun handleBytes(endpointId: String, payload: ByteArray) {
        if (payload.size >= 4 && isLinkFrameMagic(payload)) {
            handleLinkFrame(endpointId, payload)
            return
        }
        // A leading 0x00 byte marks a reliable-layer frame.
        if (payload.isNotEmpty() && payload[0] == 0.toByte()) {
            reliableChannel(endpointId)
            reliableLayer.onFrame(endpointId, payload.copyOfRange(1, payload.size))
            return
        }

        val json = try {
            JSONObject(String(payload))
        } catch (e: Exception) {
            logDiag("recv-bad $endpointId ${payload.size}B [${String(payload.copyOfRange(0, minOf(payload.size, 60)))}]")
            return
        }
        val type = json.optString("type")
        if (type != "ping" && type != "filechunk" && type != "gwannounce" && type != "hotspot") {
            logDiag("recv $endpointId $type ${payload.size}B peerId=${json.optString("peerId").take(12)}")
        }
        val fromNode = directory.nodeForEndpoint(endpointId) ?: directory.nodeFromFrame(json)
        fromNode?.let { directory.touch(it, System.currentTimeMillis()) }

        when (type) {
            "hello" -> handleHello(endpointId, json)
            "ping" -> {}
            else -> dispatchFrame(endpointId, json)
        }
    }

    private fun isLinkFrameMagic(payload: ByteArray): Boolean =
        payload[0] == 'M' .code.toByte() &&
        payload[1] == 'E'.code.toByte() &&
        payload[2] == 'S'.code.toByte() &&
        payload[3] == 'H'.code.toByte()

    private fun handleLinkFrame(endpointId: String, bytes: ByteArray) {
        val frame = LinkFrameCodec.decode(bytes)
        if (frame == null) {
            logDiag("link bad-frame from=${endpointId.take(8)} size=${bytes.size}B")
            return
        }
        directory.touch(frame.src, System.currentTimeMillis())
        // Link frame type 2 is a ping, 15 a pong.
        when (frame.type) {
            2 -> {
                linkQuality.onPingReceived(endpointId, frame.seq)
                logDiag("link rx PING seq=${frame.seq} from=${endpointId.take(8)}")
                sendPong(endpointId, frame.seq)
            }
            15 -> linkQuality.onPongReceived(endpointId, frame.seq)
            else -> logDiag("link-frame ${frame.jsonType()} ${frame.payload.size}B")
        }
    }

    private fun sendPong(endpointId: String, echoSeq: Int) {
        val pong = LinkFrame(
            type = 15,
            flags = 0,
            ttl = 1,
            seq = echoSeq,
            src = identity.nodeId,
            dst = "",
            payload = ByteArray(0)
        )
        val bytes = LinkFrameCodec.encode(pong)
        if (!bleLink.sendReliable(endpointId, bytes)) bleLink.send(endpointId, bytes)
    }

    private fun dispatchFrame(endpointId: String, json: JSONObject) {
        when (json.optString("type")) {
            "file" -> handleMsg(endpointId, json)
            "filemeta" -> handleFileMeta(endpointId, json)
            "filechunk" -> handleFileChunk(endpointId, json)
            "filechunk-req" -> handleFileChunkReq(endpointId, json)
            "pubmsg" -> handlePubMsg(endpointId, json)
            "msg" -> handleMsg(endpointId, json)
            "hotspot" -> handleHotspot(endpointId, json)
            "friendreq" -> handleFriendReq(endpointId, json)
            "friendack" -> handleFriendAck(endpointId, json)
            "delivery-ack" -> handleDeliveryAck(endpointId, json)
            "gwannounce" -> handleGwAnnounce(endpointId, json)
            "gwreq" -> handleGwReq(endpointId, json)
            "gwresp" -> handleGwResp(endpointId, json)
        }
    }

    private fun updateTopologyFromHello(peerId: String, endpointId: String, neiStr: String?) {
        val quality = LinkQuality.fromMeasurements(
            rttMs = linkQuality.rtt(endpointId),
            lossRate = linkQuality.loss(endpointId)
        )
        getTopology().upsertNeighbor(peerId, endpointId, quality)
        if (!neiStr.isNullOrEmpty()) {
            getTopology().updateTwoHop(peerId, neiStr.split(',').filter { it.isNotEmpty() }.toSet())
        }
        getTopology().selectMpr()
    }

    fun topologySnapshot(): org.json.JSONObject {
        val o = org.json.JSONObject()
        val selfId = runCatching { identity.nodeId }.getOrDefault("")
        o.put("self", selfId)

        val neighbors = getTopology().neighbors()
        o.put("neighborCount", neighbors.size)
        o.put("neighbors", org.json.JSONArray(neighbors.map { n ->
            org.json.JSONObject().apply {
                put("nodeId", n.nodeId)
                put("endpoints", org.json.JSONArray(n.endpoints.toList()))
                put("etx", n.quality.etx)
                put("score", n.quality.score())
                put("rttMs", n.quality.rttMs)
                put("lossRate", n.quality.lossRate)
                put("lastSeen", n.lastSeen)
            }
        }))

        val twoHopIds = getTopology().twoHopNodeIds().sorted()
        o.put("twoHopCount", twoHopIds.size)
        o.put("twoHop", org.json.JSONArray(twoHopIds.map { id ->
            org.json.JSONObject().apply {
                put("nodeId", id)
                put("coverers", org.json.JSONArray(getTopology().coverersOf(id).toList()))
            }
        }))

        o.put("mpr", org.json.JSONArray(getTopology().mpr().toList()))
        return o
    }

    private fun handleHello(endpointId: String, json: JSONObject) {
        // Capabilities arrive either in compact string form or as a JSON object.
        val caps = json.opt("caps")
        val capabilities = when (caps) {
            is String -> PeerCapabilities.fromCompact(caps)
            is JSONObject -> PeerCapabilities.fromJson(caps)
            else -> PeerCapabilities.EMPTY
        }
        val peerId = json.optString("peerId")
        val name = json.optString("name")
        val pub = json.optString("pub")
        if (peerId.isEmpty()) {
            logDiag("hello-bad $endpointId no-peerId")
            return
        }
        val publicKey = try {
            Crypto.fromB64(pub)
        } catch (e: Exception) {
            logDiag("hello-bad $endpointId bad-pub(${pub.length})")
            return
        }
        val isNew = !directory.containsNode(peerId)
        val peer = MeshPeer(
            peerId = peerId,
            displayName = name,
            publicKey = publicKey,
            capabilities = capabilities
        )
        val now = System.currentTimeMillis()
        directory.upsert(peer, endpointId, now)

        // Update topology from hello
        val neiStr = json.optString("nei")
        updateTopologyFromHello(peer.peerId, endpointId, if (neiStr.isEmpty()) null else neiStr)

        publishPeers()
        logDiag("peer+ ${peer.peerId.take(12)} caps=${peer.capabilities.transports}")

        scope.launch {
            upsertContact(peer.peerId, peer.displayName, peer.publicKey)
            val isFriend = contactRepository.isFriend(peer.peerId)
            bleLink.setPeerPriority(endpointId, if (isFriend) 100 else 0)
        }

        negotiateDirectLink(peer)
        negotiateClassicLink(peer)

        if (isNew) {
            announceHotspot()
            scope.launch { replayLobbyHistory(peerId) }
        }
        sendHello(endpointId)
    }

}
