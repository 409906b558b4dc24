package com.vellenix.android.mesh

import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetHeader
import com.vellenix.android.core.crypto.RatchetSession
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MeshManager(
    private val identity: IdentityManager,
    private val messageRepository: MessageRepository,
    private val bleLink: BleVelleNix,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** TCP link over a phone hotspot, when one is set up. */
    private var wifiHotspot: WifiHotspotTransport? = null

    private val _friendRequests = MutableStateFlow<List<FriendRequest>>(emptyList())

    /** Peers we've sent a friend request to, but they haven't accepted yet. */
    private val _sentFriendRequests = MutableStateFlow<Set<String>>(emptySet())

    private val directory = PeerDirectory()

    /** Handler that answers gateway internet requests. */
    var onInternetRequest: ((String) -> String)? = null

    /** Learned routes: peer id -> neighbour node that last carried its packets. */
    private val routes = LinkedHashMap<String, String>()

    /** Known gateways with the time their announcement was last heard. */
    private val gatewayMap = LinkedHashMap<String, Pair<MeshGateway, Long>>()

    /** When we last forwarded a given gateway's announcement, so periodic
     *  re-announcements are deduplicated. */
    private val gwForwardedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** When we last forwarded a hotspot announcement from a given source. */
    private val hotspotForwardedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Maps msgId -> message row id, for flipping status to DELIVERED once the
     *  recipient's delivery-ack arrives. */
    private val pendingAcks = java.util.concurrent.ConcurrentHashMap<String, Long>()

    companion object {
        /** How long a forwarded announcement counts as fresh, debouncing
         *  re-announcements. */
        private const val GW_DEDUP_MS: Long = 20_000L
    }

    /** Hotspot announcement: a host's SSID, password and port, relayed
     *  mesh-wide. */
    private fun handleHotspot(endpointId: String, json: JSONObject) {
        val ssid = json.optString("ssid")
        val pass = json.optString("pass")
        val port = json.optInt("port", 0)
        val src = json.optString("src")
        val ttl = json.optInt("ttl", 0)
        if (ssid.isEmpty() || port <= 0) return
        // Auto-join and auto-forward are independent: the announcement is
        // relayed whether or not this node joins.
        // Auto-join only to LOWER-id hotspot hosts: both ends of a link see
        // the announcement, so tie-breaking by nodeId keeps exactly one
        // connector.
        if (src.isNotEmpty() && src != identity.nodeId && src < identity.nodeId) {
            wifiHotspot?.stopServer() // stop hosting before joining
            wifiHotspot?.connectToHotspot(ssid, pass, port)
        }
        if (src.isNotEmpty() && src != identity.nodeId) {
            val now = System.currentTimeMillis()
            val lastForwarded = hotspotForwardedAt[src] ?: 0L
            if (ttl > 0 && now - lastForwarded > GW_DEDUP_MS) {
                hotspotForwardedAt[src] = now
                forwardToOthers(endpointId, json, ttl - 1)
            }
        }
    }

    /** Friend request: forwarded towards `dst`; when addressed to us it is
     *  stored once per sender. */
    private fun handleFriendReq(endpointId: String, json: JSONObject) {
        val reqId = json.optString("reqId")
        if (reqId.isNotEmpty() && isSeen(reqId)) return
        markSeen(reqId)

        val dst = json.optString("dst")
        val ttl = json.optInt("ttl", 0)
        val src = json.optString("src")
        val srcName = json.optString("name")
        val srcPub = json.optString("srcPub")
        val srcPublicKey = Crypto.fromB64(srcPub)

        learnRoute(src, endpointId)

        if (dst == identity.nodeId) {
            val name = srcName.ifEmpty { src.take(12) }
            val req = FriendRequest(src, name, srcPublicKey)
            if (_friendRequests.value.any { it.peerId == src }) return
            _friendRequests.value = _friendRequests.value + req
        } else if (ttl > 0) {
            forwardToOthers(endpointId, json, ttl - 1, dst)
        }
    }

    /** Friend accepted: forwarded towards `dst`; when addressed to us the
     *  sender is saved as a friend. */
    private fun handleFriendAck(endpointId: String, json: JSONObject) {
        val reqId = json.optString("reqId")
        if (reqId.isNotEmpty() && isSeen(reqId)) return
        markSeen(reqId)

        val dst = json.optString("dst")
        val ttl = json.optInt("ttl", 0)
        val src = json.optString("src")
        val srcName = json.optString("name")
        val srcPub = json.optString("srcPub")
        val srcPublicKey = Crypto.fromB64(srcPub)

        learnRoute(src, endpointId)

        if (dst == identity.nodeId) {
            _sentFriendRequests.value = _sentFriendRequests.value - src
            scope.launch {
                val name = srcName.ifEmpty { src.take(12) }
                setFriend(src, name, srcPublicKey, true)
            }
        } else if (ttl > 0) {
            forwardToOthers(endpointId, json, ttl - 1, dst)
        }
    }

    /** Teach the route table: we just heard `src`'s packet on `endpointId`,
     *  so that link is a plausible path to reach `src` directly later. */
    private fun learnRoute(src: String, endpointId: String) {
        if (src.isEmpty() || src == identity.nodeId) return
        val srcNode = directory.nodeForEndpoint(endpointId) ?: return
        routes[src] = srcNode
    }

    /** Forward `json` outward except to whatever key it came in on; for a
     *  `dst`-targeted packet, a learned route is used when it is live,
     *  otherwise every other neighbour gets it. */
    private fun forwardToOthers(fromKey: String, json: JSONObject, newTtl: Int, dst: String? = null) {
        json.put("ttl", newTtl)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        val fromNode = directory.nodeForEndpoint(fromKey)
        val routeTarget = dst?.let { routes[it] }
        // Real route known (and it's somewhere we aren't) → send exactly
        // there, over whichever of its links is actually live.
        if (routeTarget != null && routeTarget != fromNode) {
            val targetEp = directory.primaryEndpoint(routeTarget)
            if (targetEp != null && bleLink.isConnected(targetEp)) {
                bleLink.send(targetEp, bytes)
                radioBroadcast(bytes)
                return
            }
        }

        val targets = bleLink.connectedAddresses.filter { it != fromKey }
        if (dst != null) {
            // No usable route for `dst`: send down every other link once.
            for (addr in targets) {
                bleLink.send(addr, bytes)
            }
        } else {
            val prob = rebroadcastProbability(targets.size)
            for (addr in targets) {
                if (prob >= 1.0 || Math.random() < prob) {
                    bleLink.send(addr, bytes)
                }
            }
        }
        // Always also send over the radio broadcast.
        radioBroadcast(bytes)
    }

    private fun sendDeliveryAck(dstPeerId: String, msgId: String) {
        val ack = JSONObject()
        ack.put("type", "delivery-ack")
        ack.put("ackId", UUID.randomUUID().toString())
        ack.put("msgId", msgId)
        ack.put("src", identity.nodeId)
        ack.put("dst", dstPeerId)
        ack.put("ttl", 7)
        floodToAll(ack)
    }

    /** A delivery-ack not addressed to us is forwarded towards `dst`; one
     *  addressed to us marks the pending message as DELIVERED. */
    private fun handleDeliveryAck(endpointId: String, json: JSONObject) {
        val dst = json.optString("dst")
        if (dst != identity.nodeId) {
            val ttl = json.optInt("ttl", 0)
            if (ttl > 0) forwardToOthers(endpointId, json, ttl - 1, dst)
            return
        }
        val ackId = json.optString("msgId")
        val rowId = pendingAcks.remove(ackId) ?: return
        scope.launch {
            runCatching { messageRepository.updateStatus(rowId, MessageStatus.DELIVERED) }
        }
    }

    private fun handleGwAnnounce(endpointId: String, json: JSONObject) {
        val gwId = json.optString("gwId")
        val ttl = json.optInt("ttl", 0)
        if (gwId.isEmpty() || gwId == identity.nodeId) return
        val hops = (7 - ttl).coerceAtLeast(0)
        val gw = MeshGateway(
            peerId = gwId,
            name = json.optString("name"),
            publicKeyBytes = json.optString("pub").let { Crypto.fromB64(it) },
            uplink = json.optString("uplink", "none"),
            battery = json.optInt("battery", 100),
            charging = json.optBoolean("charging", false),
            hops = hops,
        )
        gatewayMap[gwId] = gw to System.currentTimeMillis()
        publishGateways()

        // The announcement came straight from the gateway: prefer this link.
        if (directory.nodeForEndpoint(endpointId) == gwId) {
            bleLink.setPeerPriority(endpointId, 80)
        }

        // Debounced forward.
        val nowMs = System.currentTimeMillis()
        val last = gwForwardedAt[gwId] ?: 0L
        if (ttl > 0 && nowMs - last > GW_DEDUP_MS) {
            gwForwardedAt[gwId] = nowMs
            forwardToOthers(endpointId, json, ttl - 1)
        }
    }

    // ───────────── Gateway request / response ─────────────

    private fun handleGwReq(endpointId: String, json: JSONObject) {
        val reqId = json.optString("reqId")
        val dst = json.optString("dst")
        val ttl = json.optInt("ttl", 0)
        val src = json.optString("src")
        val srcPub = json.optString("srcPub")
        val srcPublicKey = Crypto.fromB64(srcPub)

        learnRoute(src, endpointId)

        if (dst == identity.nodeId) {
            val header = RatchetHeader(Crypto.fromB64(json.getString("dh")), json.getInt("pn"), json.getInt("n"))
            val packet = EncryptedPacket(Crypto.fromB64(json.getString("iv")), Crypto.fromB64(json.getString("ct")))
            val query: String
            val session: com.vellenix.android.core.crypto.RatchetSession
            try {
                session = getOrCreateResponderSession(src, srcPublicKey, header.dh)
                val plain = session.decrypt(header, packet)
                query = String(plain, Charsets.UTF_8)
            } catch (_: Exception) {
                return
            }
            // Off the calling thread, since the internet handler may block.
            scope.launch {
                val answer = onInternetRequest?.invoke(query) ?: ""
                val resp = buildGatewayPayload("gwresp", reqId, src, answer, session)
                floodToAll(resp)
            }
        } else if (ttl > 0) {
            forwardToOthers(endpointId, json, ttl - 1, dst)
        }
    }

}
