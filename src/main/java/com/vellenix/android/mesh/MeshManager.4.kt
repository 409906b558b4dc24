/*
 * Coordinates a mesh node's links. A BLE link is always registered with ChannelManager, Wi-Fi P2P,
 * classic Bluetooth and hotspot transports are optional, and radios can be added at runtime.
 * Inbound packets enter through handleChannelPacket. Broadcast channels go to handleRadioFrame,
 * which unwraps link-reliable frames and routes the JSON by type. Other channels go to
 * handleBytes, keyed by link address. Outbound direct messages and files use a per-peer initiator
 * session that is persisted to RatchetStore right after use, then go point to point or out through
 * linkReliable on broadcast channels. Shared maps track ack ids, gateway replies and large lobby
 * files queued for chunked sending.
 */
package com.vellenix.android.mesh

import android.content.Context
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.DeviceInfo
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.radio.RadioTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import java.io.File
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MeshManager(private val context: Context) {

    companion object

    /**
     * Supplies the nodeId, display name and public key put into every announcement, and the nodeId
     * used to decide which side dials a classic link.
     */
    private val identity = IdentityManager(context)

    // ==== Radio / transport layers ====
    private val bleLink = BleVelleNix(context, identity.nodeId)
    /**
     * Stays null while the transport is absent. Every use goes through a null check, so the
     * feature that needs it is simply skipped.
     */
    private var wifiP2p: WifiP2pTransport? = null
    private var bluetoothClassic: BluetoothClassicTransport? = null
    private var wifiHotspot: WifiHotspotTransport? = null

    /**
     * p2pAddr is written as an empty string when wifiP2p is null or has no address.
     * handleAwareDiscovery then sees the empty value and skips connecting.
     */
    private fun buildAwareInfo(): ByteArray {
        val info = JSONObject().apply {
            put("nodeId", identity.nodeId)
            put("name", identity.displayName)
            put("p2pAddr", wifiP2p?.myDeviceAddress ?: "")
        }
        return info.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Drops payloads that fail to parse, payloads without a nodeId, and this node's own payload.
     * When both addresses are known, only the side whose address sorts lower as a String dials.
     * For example, local "12:34" and peer "56:78" means this side connects, and the peer sees the
     * reverse order and waits.
     */
    private fun handleAwareDiscovery(info: ByteArray) {
        val json = try { JSONObject(String(info, Charsets.UTF_8)) } catch (_: Exception) { return }
        val nodeId = json.optString("nodeId"); if (nodeId.isEmpty() || nodeId == identity.nodeId) return
        val p2pAddr = json.optString("p2pAddr")
        val my = wifiP2p?.myDeviceAddress ?: ""
        if (p2pAddr.isNotEmpty() && my.isNotEmpty()) {
            if (my < p2pAddr) {
                // 地址较小的一方发起连接
                logDiag("aware -> p2p OOB ${p2pAddr.take(8)}")
                wifiP2p?.connectToAddress(p2pAddr)
            }
        }
    }

    /** 对端带有 P2P 地址时，由地址较小的一方发起 Wi-Fi P2P 连接（华为机型跳过）。 */
    private fun negotiateDirectLink(peer: MeshPeer) {
        // Uses the same lower-address rule as handleAwareDiscovery, with the peer address taken
        // from its advertised capabilities. Huawei devices return before any attempt.
        if (DeviceInfo.isHuawei()) return
        val p2p = wifiP2p ?: return
        val peerAddr = peer.capabilities.p2pAddress ?: return
        val my = p2p.myDeviceAddress
        if (my.isEmpty() || peerAddr.isEmpty()) return
        if (my < peerAddr) {
            logDiag("p2p OOB -> ${peerAddr.take(8)}")
            p2p.connectToAddress(peerAddr)
        }
    }

    /** 对端带有经典蓝牙地址时，由 nodeId 较大的一方发起 RFCOMM 连接。 */
    private fun negotiateClassicLink(peer: MeshPeer) {
        // Skips when either address is empty or the peer advertises the local adapter's own
        // address. Unlike the P2P rule, the tie-break is on nodeId: the node with the greater
        // nodeId opens the RFCOMM connection.
        val classic = bluetoothClassic ?: return
        val peerAddr = peer.capabilities.classicAddr ?: return
        val localAddr = classic.localAddress
        if (peerAddr.isEmpty() || localAddr.isEmpty() || peerAddr == localAddr) return
        if (identity.nodeId > peer.peerId) {
            logDiag("rfcomm -> ${peerAddr.take(8)}")
            classic.connectTo(peerAddr)
        }
    }

    // ==== Multi-link channels + mesh substrate ====
    private val linkReliable = com.vellenix.android.mesh.link.LinkReliableBroadcast(
        nodeId = identity.nodeId,
        sendRaw = { bytes -> channels.broadcast(bytes); Unit },
        send = { link, bytes -> channels.send(link, bytes); Unit },
        onData = { sourceAddr, data -> if (sourceAddr != null) handleBytes(sourceAddr.value ?: "", data); Unit }
    )
    /**
     * linkReliable, declared above, reaches channels only inside its lambdas, so the field is read
     * at call time, after both are initialized. BLE is registered here at construction, and radios
     * are added later through registerRadio.
     */
    private val channels = com.vellenix.android.mesh.transport.ChannelManager(
        onDataFrom = { ch, sa, data -> handleChannelPacket(ch, sa, data); Unit },
        scope = scope
    ).apply {
        register(com.vellenix.android.mesh.transport.BleChannel(bleLink))
    }
    private val directory = PeerDirectory()
    private val ratchetStore = RatchetStore(context)
    /**
     * Filled only when sendMessage receives a localMsgId, so acknowledgements for other messages
     * have no entry here.
     */
    private val pendingAcks = ConcurrentHashMap<String, Long>()  // msgId -> local msg id
    /**
     * Each entry is added by requestInternet and removed once its wait ends, whether by a reply or
     * by the timeout.
     */
    private val pendingRequests = HashMap<String, CompletableDeferred<String>>()  // reqId -> reply
    // Outgoing large files: fileId -> sent file record
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()
    // Send queue: each pending file send as a task
    private class FileSendTask(val fileId: String, val fileName: String, val mime: String, val totalChunks: Int)
    /**
     * broadcastFileToLobby appends tasks at the tail and then calls ensureSendLoop.
     */
    private val sendQueue = ArrayDeque<FileSendTask>()

    /**
     * While false, announceGateway and announceHotspot return without sending anything.
     */
    private var isRunning = false

    /**
     * Republished as a fresh copy of radios after every register or unregister, so collectors
     * receive a new list value.
     */
    private val _radioTransports = MutableStateFlow<List<RadioTransport>>(emptyList())
    private val radios = ArrayList<RadioTransport>()

    /** 注册一个统一电台：作为一条通道注册到 ChannelManager 并启动；同 id 已注册则忽略。 */
    fun registerRadio(radio: RadioTransport) {
        // A radio whose id is already present is ignored, so a second call neither registers
        // another channel nor starts the radio again.
        if (radios.any { it.id == radio.id }) return
        channels.register(com.vellenix.android.mesh.transport.RadioChannel(radio))
        radios.add(radio)
        radio.start()
        _radioTransports.value = radios.toList()
    }

    fun unregisterRadio(radio: RadioTransport) {
        // The channel is looked up by radio id. onData is cleared before stop. Removal from radios
        // uses equality of the object passed in, not the id.
        channels.channel(radio.id)?.let { channels.unregister(it) }
        radio.onData = null
        radio.stop()
        radios.remove(radio)
        _radioTransports.value = radios.toList()
    }

    /** 电台广播：先经 linkReliable 封装再广播。 */
    private fun radioBroadcast(data: ByteArray) { channels.broadcast(linkReliable.wrap(data)) }

    /** 统一电台入口：分辨 LRB 帧 vs 裸 JSON，再按 frame type 路由（各电台共用）。 */
    private fun handleRadioFrame(radioId: String, frame: ByteArray) {
        // A frame of at least 4 bytes that carries the link magic is unwrapped first. If
        // onReceived yields null, nothing is dispatched. All other bytes are treated as raw JSON.
        if (frame.size >= 4 && isLinkFrameMagic(frame)) {
            linkReliable.onReceived(frame)?.let { payload -> dispatchRadioJson(radioId, payload) }
        } else {
            dispatchRadioJson(radioId, frame)
        }
    }

    /** 把解包出的 JSON 帧分发：hello 帧交给 handleLanHello，其余以 radioId 作 endpointId 交给 dispatchFrame。 */
    private fun dispatchRadioJson(radioId: String, frame: ByteArray) {
        // Bytes that are not valid JSON are dropped without logging.
        val text = frame.toString(Charsets.UTF_8)
        val json = try { JSONObject(text) } catch (_: Exception) { return }
        val type = json.optString("type")
        // filechunk frames are left out of the log, so a chunked file does not write one line per
        // chunk.
        if (type != "filechunk") logDiag("radio-frame type=$type via=$radioId")
        // 帧自带 src 则刷新在线时间；无 src 则忽略
        directory.nodeFromFrame(json)?.let { directory.touch(it, System.currentTimeMillis()) }
        // hello frames go to handleLanHello. Every other type is dispatched with the radio id
        // standing as the endpoint id.
        if (type == "hello") {
            handleLanHello(json)
        } else {
            dispatchFrame(radioId, json)
        }
    }

    /** 统一 ChannelManager 的入站分发 —— BLE/电台通道发上来 (Channel, linkAddr, packet) 由此进 handleBytes/handleRadioFrame。 */
    private fun handleChannelPacket(channel: com.vellenix.android.mesh.transport.Channel, source: com.vellenix.android.mesh.transport.LinkAddress?, packet: ByteArray) {
        // BROADCAST channels carry link-reliable or raw JSON frames. Any other kind needs a source
        // address, and its packets are dropped when the source or its value is null.
        when (channel.kind) {
            com.vellenix.android.mesh.transport.ChannelKind.BROADCAST -> handleRadioFrame(channel.id, packet)
            else -> source?.value?.let { handleBytes(it, packet) }
        }
    }

    /** 网关声明：BLE 直连逐个发送 + 电台广播，附带 uplink（出口链路类型）/电量/充电。 */
    fun announceGateway() {
        // The same JSON goes out twice: unwrapped to each connected BLE address, and wrapped by
        // linkReliable on broadcast channels. The ttl is fixed at 7.
        if (!isRunning) return
        val caps = buildCapabilities()
        val json = JSONObject().apply {
            put("type", "gwannounce")
            put("gwId", identity.nodeId)
            put("name", identity.displayName)
            put("pub", Crypto.b64(identity.publicKey))
            put("uplink", caps.uplink)
            put("battery", caps.battery)
            put("charging", caps.charging)
            put("ttl", 7)
        }
        val bytes = json.toString().toByteArray()
        for (address in bleLink.connectedAddresses) bleLink.send(address, bytes)
        radioBroadcast(bytes)
    }

    /** 向全网泛洪本机热点信息（ssid/密码/端口）。 */
    fun announceHotspot() {
        if (!isRunning) return
        // Returns when there is no hotspot transport or no local info. getString and getInt throw
        // if the info lacks ssid, pass or port.
        val info = wifiHotspot?.localHotspotInfo ?: return
        val json = JSONObject().apply {
            put("type", "hotspot")
            put("ssid", info.getString("ssid"))
            put("pass", info.getString("pass"))
            put("port", info.getInt("port"))
            put("src", identity.nodeId)
            put("ttl", 7)
        }
        floodToAll(json)
    }

    /** 经由网关代理发起一次互联网访问。返回响应 JSON，超时 30s 返回 null。 */
    suspend fun requestInternet(gateway: MeshGateway, requestJson: String): String? {
        // The deferred is registered before the request is flooded, so a fast reply can find it.
        // The entry is removed in both outcomes: a reply, or null after 30,000 ms.
        val reqId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String>()
        pendingRequests[reqId] = deferred
        val session = getOrCreateInitiatorSession(gateway.peerId, gateway.publicKey)
        floodToAll(buildGatewayPayload("gwreq", reqId, gateway.peerId, requestJson, session))
        return withTimeoutOrNull(30_000) { deferred.await() }.also { pendingRequests.remove(reqId) }
    }

    fun sendMessage(peer: MeshPeer, text: String, gateway: Boolean = false, localMsgId: Long? = null,
                    msgId: String = UUID.randomUUID().toString()): String {
        // The session is persisted immediately after buildEncryptedMessage uses it, before the
        // bytes are handed to sendBytes. The returned msgId is the one placed in the frame, and it
        // keys pendingAcks.
        val session = getOrCreateInitiatorSession(peer.peerId, peer.publicKey)
        val json = buildEncryptedMessage("msg", session, peer.peerId, text, gateway, msgId)
        if (localMsgId != null) pendingAcks[msgId] = localMsgId
        ratchetStore.persist(peer.peerId, session)
        sendBytes(peer.peerId, json, preferWifi = true)
        return msgId
    }

    /** 端到端加密文件发送，≤ 1 MB：≤ 32 KB 点对点发送；更大的文件在有电台广播通道时走电台广播。 */
    fun sendFile(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // Anything over 1,048,576 bytes returns silently, and exactly 1 MB is accepted. A
        // 40,000-byte file exceeds 32,768, so it is broadcast if any ready channel is BROADCAST.
        // Otherwise it is still sent point to point.
        if (data.size > 1_048_576) return  // > 1 MB 拒绝

        val session = getOrCreateInitiatorSession(peer.peerId, peer.publicKey)
        val filePayload = buildAttachment(name, mime, data)
        val encrypted = buildEncryptedMessage("file", session, peer.peerId, filePayload, false)
        ratchetStore.persist(peer.peerId, session)
        val encFrame = encrypted.toString().toByteArray()
        if (data.size <= 32768) {
            sendBytes(peer.peerId, encrypted, preferWifi = true)
        } else {
            val hasBroadcast = channels.ready().any { it.kind == com.vellenix.android.mesh.transport.ChannelKind.BROADCAST }
            if (hasBroadcast) radioBroadcast(encFrame)
            else sendBytes(peer.peerId, encrypted, preferWifi = true)
        }
    }

    fun broadcast(text: String) {
        // Each directory peer gets its own encrypted message with its own msgId, and no ack ids
        // are recorded.
        for (peer in directory.all()) {
            sendMessage(peer, text)
        }
    }

    fun broadcastToLobby(text: String) {
        // Builds one shared frame rather than one session per peer. Its msgId is passed to
        // markSeen and the frame cached before flooding.
        val json = buildPubMsg(text, null)
        val msgId = json.optString("msgId"); markSeen(msgId)
        logDiag("lobby-send ${text.take(20)} conn=${bleLink.connectedAddresses.size} peers=${directory.all().size}")
        cacheLobby(json)
        floodToAll(json, preferWifi = true)
    }

    suspend fun broadcastFileToLobby(name: String, mime: String, data: ByteArray) {
        // Files of 32,768 bytes or less travel inline as one attachment frame, and nothing is
        // queued.
        if (data.size <= 32768) {
            val json = buildPubMsg("", buildAttachment(name, mime, data))
            val msgId = json.optString("msgId"); markSeen(msgId)
            floodToAll(json, preferWifi = true)
            return
        }
        // 大文件：写入缓存后按 512 B 分片入队发送
        val totalChunks = (data.size + 511) / 512
        val fileId = UUID.randomUUID().toString()
        logDiag("lobby-filechunk $fileId ${data.size}B chunks=$totalChunks")
        logTransfer("SEND $fileId ${data.size}B chunks=$totalChunks")
        // The bytes are written to the cache before queuing, so readSentFile can load them again
        // later. A failed write is swallowed by runCatching.
        persistSentFile(fileId, data)
        sentFileChunks[fileId] = SentFile(name, mime, sentFileCachePath(fileId), totalChunks)
        sendQueue.addLast(FileSendTask(fileId, name, mime, totalChunks))
        ensureSendLoop()
    }

    /**
     * Each sent file lives under sentFileCacheDir, named by its fileId.
     */
    private fun sentFileCachePath(fileId: String): String = File(sentFileCacheDir, fileId).absolutePath
    private fun persistSentFile(fileId: String, data: ByteArray) {
        runCatching { File(sentFileCacheDir, fileId).writeBytes(data) }
    }
    /**
     * Returns null when the file does not exist or reading it throws.
     */
    private fun readSentFile(fileId: String): ByteArray? {
        return runCatching {
            val f = File(sentFileCacheDir, fileId)
            if (f.exists()) f.readBytes() else null
        }.getOrNull()
    }

}
