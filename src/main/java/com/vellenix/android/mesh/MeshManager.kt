/*
 * Ties a BLE mesh link into a multi-channel transport layer, keeps per-peer, routing, dedup and
 * file-transfer state, and exposes that state to observers through read-only flows. The BLE link
 * reports peer connect, disconnect, discovery and errors through callbacks set in the init block.
 * Packets from every registered channel go to one handler. The directory, routes, topology table
 * and ratchet store are shared, and a disconnect clears each of them for the lost endpoint before
 * the peer list is republished.
 */
package com.vellenix.android.mesh

import android.content.Context
import android.content.SharedPreferences
import android.os.BatteryManager
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import com.google.android.gms.nearby.connection.Payload
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.DeviceInfo
import com.vellenix.android.service.MeshForegroundService
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.EncryptedPacket
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.crypto.RatchetHeader
import com.vellenix.android.core.crypto.RatchetSession
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Contact
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.LOBBY_ID
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.db.SessionDao
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.link.FrameType
import com.vellenix.android.mesh.link.LinkFrame
import com.vellenix.android.mesh.link.LinkFrameCodec
import com.vellenix.android.mesh.link.LinkQualityTracker
import com.vellenix.android.mesh.link.LinkReliableBroadcast
import com.vellenix.android.mesh.log.FileLogger
import com.vellenix.android.mesh.radio.RadioTransport
import com.vellenix.android.mesh.topology.LinkQuality
import com.vellenix.android.mesh.topology.TopologyTable
import com.vellenix.android.mesh.transport.BleChannel
import com.vellenix.android.mesh.transport.Channel
import com.vellenix.android.mesh.transport.ChannelKind
import com.vellenix.android.mesh.transport.ChannelManager
import com.vellenix.android.mesh.transport.ChannelQuality
import com.vellenix.android.mesh.transport.RadioChannel
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.mesh.wifi.WifiAwareTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import com.vellenix.android.transport.reliable.Crc32
import com.vellenix.android.transport.reliable.ReliableChannel
import com.vellenix.android.transport.reliable.ReliableLayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The identity supplies the local node ID, and sessionDao backs the ratchet store.
 */
class MeshManager(
    private val context: Context,
    private val identity: IdentityManager,
    private val contactRepository: ContactRepository,
    internal val messageRepository: MessageRepository,
    private val sessionDao: SessionDao,
) {
    private val bleLink = BleVelleNix(context)
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope or its
     * siblings, and work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Multi-channel transport layer. linkReliable reaches channels only inside its lambdas, so the
     * field is read at call time, after both are initialized. BLE is registered at construction,
     * and radios are added later through registerRadio.
     */
    private val channels = ChannelManager()
    /**
     * Its average RTT and loss feed the BLE channel's quality figures, so quality reflects
     * measured link behaviour rather than fixed numbers.
     */
    private val linkQuality = LinkQualityTracker()
    private val linkSeq = AtomicInteger()
    /**
     * Lazy, so the node ID is read on first use, not during construction. If getNodeId throws,
     * runCatching substitutes an empty string instead of failing construction.
     */
    private val topology: TopologyTable by lazy {
        val nodeId = runCatching { identity.nodeId }.getOrDefault("")
        TopologyTable(selfNodeId = nodeId).apply {
            onLog = { m -> logDiag("topo $m") }
        }
    }

    // The BLE byte channel, wrapping BleVelleNix.
    private val bleChannel = BleChannel(
        ble = bleLink,
        qualityProvider = {
            ChannelQuality(
                bandwidthBps = 2_500L,
                rttMs = linkQuality.averageRtt(),
                lossRate = linkQuality.averageLoss(),
                cost = 3,
            )
        },
    )

    // Link-layer reliable broadcast; resends go out on all channels.
    private val linkReliable = LinkReliableBroadcast(
        srcProvider = { identity.nodeId },
    )

    // On-device log file.
    private val fileLog = FileLogger(context, TAG)

    /**
     * The callbacks below read properties such as directory, routes, sentHello and _meshError,
     * which are declared after this block. Kotlin initialises properties in textual order, so
     * these lambdas must not be invoked until construction has finished.
     */
    init {
        // sentHello is cleared on disconnect, so a reconnecting endpoint is not still recorded as
        // greeted.
        bleLink.onPeerConnected = { endpointId -> sendHello(endpointId) }
        // removeEndpoint returns the node mapped to the endpoint, or null. Only a known node has
        // its ratchet session and routes dropped. Topology cleanup and MPR reselection run either
        // way.
        bleLink.onPeerDisconnected = { endpointId ->
            sentHello.remove(endpointId)
            fileReceivers.remove(endpointId)
            reliableLayer.drop(endpointId)
            val nodeId = directory.removeEndpoint(endpointId)
            if (nodeId != null) {
                // Routes are dropped when the lost node is the destination or the next hop.
                // Example: with C→B, B→B and D→E, losing B removes the first two and keeps D→E.
                ratchetStore.clear(nodeId)
                // Drop routes to or via the lost node.
                routes.entries.removeAll { it.key == nodeId || it.value == nodeId }
            }
            topology.removeEndpoint(endpointId)
            topology.selectMpr()
            publishPeers()
            if (nodeId != null) {
                // Only the first 12 characters of the node ID are logged.
                logDiag("peer- ${nodeId.take(12)}")
            }
        }
        // An empty message maps to null, which clears the error. "" becomes null, and any other
        // text is shown as is.
        bleLink.onError = { message -> _meshError.value = message.ifEmpty { null } }
        bleLink.onDiag = { message -> logDiag("BLE $message") }
        // Accepts a found peer only if its node ID is non-empty, is not our own, and is already in
        // the directory. An unknown node returns false.
        bleLink.onPeerFound = { _, nodeId, _ ->
            nodeId.isNotEmpty() && nodeId != identity.nodeId && directory.containsNode(nodeId)
        }
        channels.onPacket = { ch, address, packet -> handleChannelPacket(ch, address, packet) }
        channels.register(bleChannel)
        // Link-layer resends are broadcast on every registered channel, not only the one the frame
        // first used.
        linkReliable.onResend = { encoded -> channels.broadcast(encoded) }
        linkReliable.onLog = { msg -> logDiag("link $msg") }
        linkQuality.onLog = { msg -> logDiag("link $msg") }
    }

    /**
     * Each private mutable flow below is exposed only through a read-only StateFlow or SharedFlow
     * view.
     */
    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = _peers

    // Inbound gateway requests.
    private val _gatewayRequests = MutableSharedFlow<GatewayRequest>(extraBufferCapacity = 64)
    /**
     * The backing flow has no replay and 64 extra buffer slots. Emissions with no collector are
     * lost, and a slow collector can fall up to 64 items behind before emit suspends or tryEmit
     * fails.
     */
    val gatewayRequests: SharedFlow<GatewayRequest> = _gatewayRequests

    // Mesh gateways advertised by peers.
    private val _gateways = MutableStateFlow<List<MeshGateway>>(emptyList())
    val gateways: StateFlow<List<MeshGateway>> = _gateways

    // Friend requests received from peers.
    private val _friendRequests = MutableStateFlow<List<FriendRequest>>(emptyList())
    val friendRequests: StateFlow<List<FriendRequest>> = _friendRequests

    /**
     * Peer ids we have sent a request to. It is a Set, so requesting the same peer twice adds
     * nothing.
     */
    private val _sentFriendRequests = MutableStateFlow<Set<String>>(emptySet())
    val sentFriendRequests: StateFlow<Set<String>> = _sentFriendRequests

    /**
     * Private SharedPreferences named "mesh", which hold the autoMesh flag.
     */
    private val prefs = context.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    /**
     * Read once at construction, defaulting to false.
     */
    private val _autoMesh = MutableStateFlow(prefs.getBoolean("autoMesh", false))
    val autoMesh: StateFlow<Boolean> = _autoMesh

    var isRunning: Boolean = false
        private set
    /**
     * Returns "none" until it is reassigned.
     */
    var uplinkType: () -> String = { "none" }

    // null = no error; set to the message reported by the BLE link.
    private val _meshError = MutableStateFlow<String?>(null)
    val meshError: StateFlow<String?> = _meshError

    // Rolling diagnostics log.
    private val _diag = MutableStateFlow<List<String>>(emptyList())
    val diag: StateFlow<List<String>> = _diag

    /**
     * Takes a request string and returns a response string. Null means no handler is set.
     */
    var onInternetRequest: ((String) -> String)? = null

    // Pending file transfer events.
    private val fileTransferEvents = ConcurrentLinkedQueue<String>()

    // Preferred gateway node ID.
    private val _preferredGatewayId = MutableStateFlow<String?>(null)
    val preferredGatewayId: StateFlow<String?> = _preferredGatewayId

    // Known LAN peer IPs: nodeId → IP address.
    private val lanPeerIps = ConcurrentHashMap<String, String>()

    // directory : endpointId ↔ nodeId mapping for connected peers
    // routes    : destination nodeId → next-hop nodeId (for multi-hop forwarding)
    // seen      : msgId → timestamp (dedup cache for flooded packets)
    private val directory = PeerDirectory { runCatching { identity.nodeId }.getOrDefault("") }
    /**
     * A concurrent set of endpoint IDs that have been sent a hello. It is safe to update from BLE
     * callback threads.
     */
    private val sentHello = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    // Ratchet sessions persisted through sessionDao.
    private val ratchetStore = RatchetStore(sessionDao)

    /**
     * Filled only when sendMessage receives a localMsgId, so acknowledgements for other messages
     * have no entry here.
     */
    private val pendingAcks = ConcurrentHashMap<String, Long>()  // msgId → local msg id
    /**
     * Handles for background loops on scope. Null means the loop is not running, and a held Job
     * can be cancelled to stop its loop.
     */
    private var keepaliveJob: Job? = null
    private var reliableTickJob: Job? = null
    private var maintenanceJob: Job? = null
    private var linkNackJob: Job? = null
    private var fileChunkReqJob: Job? = null
    private var sendLoopJob: Job? = null

    /**
     * Each optional transport stays null until it is created.
     */
    var bluetoothClassic: BluetoothClassicTransport? = null
        private set
    /**
     * Stays null until assigned; while null, a HELLO carries an empty "ip" string.
     */
    private var lan: LanTransport? = null
    private var wifiAware: WifiAwareTransport? = null
    private var wifiHotspot: WifiHotspotTransport? = null
    /**
     * Stays null while the transport is absent. Every use goes through a null check, so the
     * feature that needs it is simply skipped.
     */
    private var wifiP2p: WifiP2pTransport? = null

    @Volatile
    private var fileChunkNoSubLogged: Boolean = false

    // msgId → Zeitpunkt des ersten Empfangs, für Duplikat-Erkennung
    /**
     * A msgId dedup cache, with MAX_SEEN and SEEN_TTL_MS defined as its size and age limits.
     */
    private val seen = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * A plain ArrayDeque, not synchronized.
     */
    private val lobbyHistory = ArrayDeque<org.json.JSONObject>()

    // gateway id → time we last forwarded its announcement.
    private val gwForwardedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // announcer's node id → time we last forwarded its hotspot announcement.
    private val hotspotForwardedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Starts at 0, and atomic increments keep values unique across threads.
     */
    private val msgSeq = AtomicLong(0L)
    /**
     * A LinkedHashMap keeps insertion order but, unlike the concurrent maps here, has no built-in
     * thread safety.
     */
    private val routes = LinkedHashMap<String, String>()
    /**
     * Pairs each gateway with a timestamp that publishGateways checks for staleness.
     */
    private val gatewayMap = LinkedHashMap<String, Pair<MeshGateway, Long>>()
    /**
     * Deferreds keyed by reqId; handleGwResp completes them with the decrypted UTF-8 reply.
     * Each entry is added by requestInternet and removed once its wait ends, whether by a reply or
     * by the timeout.
     * Each deferred completes with a response string, with GW_REQUEST_TIMEOUT_MS defined as the 30
     * s wait.
     */
    private val pendingRequests = HashMap<String, CompletableDeferred<String?>>()

    private val fileReassembly = ConcurrentHashMap<String, FileReassembly>()
    private val completedFileIds = ConcurrentHashMap<String, Long>()
    private val recentFileHashes = ConcurrentHashMap<String, Long>()
    /**
     * Outbound frames go through reliableSend. State for an endpoint is dropped when it
     * disconnects.
     */
    private val reliableLayer = ReliableLayer { endpointId, frame -> reliableSend(endpointId, frame) }
    private val fileMeta = ConcurrentHashMap<String, FileMeta>()
    /**
     * Keyed by endpoint ID, which lets the disconnect callback remove the receiver for that
     * endpoint.
     */
    private val fileReceivers = ConcurrentHashMap<String, FileReceiver>()
    // Outgoing large files: fileId -> sent file record
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()
    /**
     * Uses app-specific external storage, or internal filesDir when getExternalFilesDir returns
     * null. The result of mkdirs is not checked.
     */
    private val sentFileCacheDir: File by lazy {
        File(context.getExternalFilesDir(null) ?: context.filesDir, "sent-cache").apply { mkdirs() }
    }
    /**
     * broadcastFileToLobby appends tasks at the tail and then calls ensureSendLoop.
     */
    private val sendQueue = ArrayDeque<FileSendTask>()
    /**
     * Null when nothing is being sent; stop() resets it to null.
     */
    private val _sendProgress = MutableStateFlow<FileSendProgress?>(null)
    val sendProgress: StateFlow<FileSendProgress?> = _sendProgress
    /**
     * Serialises chunk sending between coroutines without blocking a thread.
     */
    private val fileChunkSendMutex = Mutex()
    /**
     * Maps a fileId to the chunk sequence numbers still to be resent; sendFileTask removes a
     * file's entry after its full pass.
     */
    private val pendingResends = ConcurrentHashMap<String, MutableSet<Int>>()

    /**
     * The mutable list, mirrored read-only by _radioTransports.
     */
    private val radios = ArrayList<RadioTransport>()
    private val _radioTransports = MutableStateFlow<List<RadioTransport>>(emptyList())
    val radioTransports: StateFlow<List<RadioTransport>> = _radioTransports


    /** Pins the given gateway; null returns to automatic selection. */
    fun selectGateway(peerId: String?) {
        // An id that is not in the current gateway list is kept, but activeGateway falls back to
        // the first gateway while it is absent.
        _preferredGatewayId.value = peerId
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        _meshError.value = null
        // A failure to read the node id is swallowed, and the fallback value is still passed to
        // BLE and Aware.
        val myId = try { identity.nodeId } catch (_: Throwable) { "" }
        bleLink.setMyNodeId(myId)
        wifiAware?.myNodeId = myId
        bleLink.start()
        // The callback logs only when at least one session was loaded.
        ratchetStore.load { n -> if (n > 0) logDiag("sessions loaded=$n") }
        // The loops are launched only after BLE has started, so their first ticks run against a
        // live link.
        startMaintenance()
        startKeepalive()
        startReliableTick()
        startLinkNack()
        startFileChunkReqCheck()
    }

    fun stop() {
        // Jobs are cancelled before the shared maps are cleared, so no new loop iteration is
        // scheduled while state is being emptied.
        isRunning = false
        maintenanceJob?.cancel(); maintenanceJob = null
        keepaliveJob?.cancel();   keepaliveJob   = null
        reliableTickJob?.cancel(); reliableTickJob = null
        linkNackJob?.cancel(); linkNackJob = null
        fileChunkReqJob?.cancel(); fileChunkReqJob = null
        bleLink.stop()
        // Session ends — clear so that next start/stop is clean.
        directory.clear()
        sentHello.clear()
        ratchetStore.clearAll()
        seen.clear()
        gatewayMap.clear()
        // Pending requests are completed with null so that no one awaits answers
        // that will never arrive after shutdown.
        pendingRequests.values.forEach { it.complete(null) }
        pendingRequests.clear()
        // File transfer temp state
        fileReassembly.clear(); fileReceivers.clear(); fileMeta.clear(); sendLoopJob?.cancel(); sendLoopJob = null; sendQueue.clear(); _sendProgress.value = null
        sentFileChunks.clear()
        // Cleanup temporary files in the disk spill cache
        try { sentFileCacheDir.listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}
        topology.clear()
        _peers.value    = emptyList()
        _gateways.value = emptyList()
        _meshError.value = null
    }

    /** Current active gateway (preferred if set and present, otherwise top of list). */
    fun activeGateway(): MeshGateway? {
        // Example: with gateways [A, B], pin B gives B, pin C gives A, and no pin gives A.
        val all = _gateways.value
        if (all.isEmpty()) return null
        val pref = _preferredGatewayId.value ?: return all.first()
        return all.firstOrNull { it.peerId == pref } ?: all.firstOrNull()
    }

    fun setAutoMesh(enabled: Boolean) {
        // Transports are started or stopped before the flag is published and saved; apply() writes
        // the preference asynchronously.
        if (enabled) {
            startAllTransports()
            MeshForegroundService.start(context)
        } else {
            stopAllTransports()
            MeshForegroundService.stop(context)
        }
        _autoMesh.value = enabled
        prefs.edit().putBoolean("autoMesh", enabled).apply()
    }

    /**
     * Unlike setAutoMesh(true), this does not start the foreground service and does not rewrite
     * the preference.
     */
    fun restoreAutoMeshIfEnabled() {
        if (!prefs.getBoolean("autoMesh", false)) return
        startAllTransports()
        _autoMesh.value = true
    }

    private fun startAllTransports() {
        // start() returns early if already running, so calling it here is harmless after an
        // earlier start().
        start()
        wifiHotspot?.start()
        // WifiP2p is skipped on Huawei devices.
        if (!DeviceInfo.isHuawei()) {
            wifiP2p?.start()
        }
        // push the current hello to the LAN transport
        kotlin.runCatching { lan?.setHello(buildLanHello()) }
        lan?.start()
        // Wi-Fi Aware publishes this node's info
        wifiAware?.myInfo = buildAwareInfo()
        wifiAware?.start()
        bluetoothClassic?.startServer()
        logDiag("autom mesh ON (ble + hotspot + ${if (DeviceInfo.isHuawei()) "no-p2p" else "p2p"} + rfcomm + lan + aware)")
    }

    private fun stopAllTransports() {
        // Session state is cleared before the extra transports are stopped.
        stop()
        wifiHotspot?.stop()
        wifiP2p?.stop()
        lan?.stop()
        wifiAware?.stop()
        bluetoothClassic?.stop()
        logDiag("autom mesh OFF")
    }

    /**
     * Unlike the keepalive loop, this does not check for an existing job; the isRunning guard in
     * start() keeps a second loop from being launched. The first prune happens 30 s after start.
     */
    private fun startMaintenance() {
        maintenanceJob = scope.launch {
            while (isActive) {
                delay(PEER_PRUNE_INTERVAL_MS)
                pruneStalePeers()
                pruneSentFiles()
            }
        }
    }

    private fun startFileChunkReqCheck() {
        if (fileChunkReqJob?.isActive == true) return
        fileChunkReqJob = scope.launch {
            while (isActive) {
                delay(FILE_CHUNK_REQ_CHECK_INTERVAL_MS)
                checkFileChunkMissing()
            }
        }
    }

    private fun checkFileChunkMissing() {
        if (fileReassembly.isEmpty()) return
        val now = System.currentTimeMillis()
        fileReassembly.values.toList().forEach { r -> maybeRequestMissing(r, now) }
    }

    /**
     * Returns once every part has arrived or after 120 requests. Example: with firstSeen at 0, a
     * check at 2000 ms is not due because the test is strictly greater; a check at 4000 ms sends
     * the first request. Later requests follow whenever more than 2 s have passed since the last
     * one.
     */

    private fun maybeRequestMissing(r: FileReassembly, now: Long) {
        if (r.parts.size >= r.total) return
        if (r.reqCount >= FILE_CHUNK_MAX_REQS) return
        val dueFirst = r.reqCount == 0 && (now - r.firstSeen) > FILE_CHUNK_REQ_INTERVAL_MS
        val dueRetry = r.reqCount != 0 && (now - r.lastReqTime) > FILE_CHUNK_REQ_INTERVAL_MS
        if (dueFirst || dueRetry) {
            // The counter and timestamp are updated before the request is sent, so a slow or
            // failing request still counts toward the 120 cap.
            r.reqCount++; r.lastReqTime = now
            requestMissingChunks(r)
        }
    }

    private fun startKeepalive() {
        // Skips launching when a keepalive loop is already active.
        if (keepaliveJob?.isActive == true) return
        keepaliveJob = scope.launch {
            while (isActive) {
                // The first keepalive goes out 5 s after start, not immediately.
                delay(KEEPALIVE_INTERVAL_MS)
                sendKeepalive()
            }
        }
    }




    private fun sendKeepalive() {
        // Returning early keeps keepalive from refreshing the hello or pinging links while the
        // manager is not running.
        if (!isRunning) return
        // Refresh the LAN hello, then ping every connected BLE link.
        runCatching { lan?.setHello(buildLanHello()) }
        // Each connected BLE address gets its own sequence number, so a PONG can be matched to the
        // exact ping.
        bleLink.connectedAddresses.forEach { peer ->
            val seq = linkSeq.incrementAndGet()
            // Frame type 2 is a PING with TTL 1.
            val ping = LinkFrame(FrameType.PING, 0, 1, seq, identity.nodeId, "", ByteArray(0))
            val bytes = LinkFrameCodec.encode(ping)
            // Record send-time so link-rx can compute RTT on PONG.
            linkQuality.onPingSent(peer, seq)
            logDiag("link tx PING seq=$seq to=${peer.take(8)}")
            bleLink.sendPingBoth(peer, bytes)
        }
    }

    /**
     * Periodic ReliableLayer maintenance: runs [ReliableLayer.tick] every 500 ms.
     */
    private fun startReliableTick() {
        // Without this check, a second call would start a parallel loop and tick twice per
        // interval.
        if (reliableTickJob?.isActive == true) return
        reliableTickJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first tick runs 500 ms after start, not
                // immediately.
                delay(500L)
                reliableLayer.tick()
            }
        }
    }

    /**
     * Broadcasts a NACK every 2 s. Skipped entirely when the feature flag is off.
     */
    private fun startLinkNack() {
        if (!linkReliable.nackEnabled) return
        if (linkNackJob?.isActive == true) return
        linkNackJob = scope.launch {
            while (isActive) {
                delay(LINK_NACK_INTERVAL_MS)
                // A null NACK means there is nothing to request; continue skips the broadcast and
                // waits another 2 s.
                val frame = linkReliable.buildNack() ?: continue
                channels.broadcast(frame)
            }
        }
    }

    /**
     * Drop peers unheard for more than 90 s: disconnect their endpoints, clear
     * their per-endpoint state, ratchet state and routes, then reselect MPRs.
     */
    private fun pruneStalePeers() {
        val now = System.currentTimeMillis()
        // A node last seen 100 s ago gives 100_000 > 90_000 and is stale; one seen exactly 90 s
        // ago is kept because the comparison is strict.
        val stale = directory.nodeIds().filter { now - directory.lastSeenOf(it) > PEER_STALE_MS }
        if (stale.isEmpty()) return
        stale.forEach { nid ->
            // Tear down the link and the reliable stream for every endpoint of the node.
            directory.endpointsOf(nid).toList().forEach { ep ->
                runCatching { bleLink.disconnect(ep) }
                sentHello.remove(ep)
                fileReceivers.remove(ep)
                reliableLayer.drop(ep)
                topology.removeEndpoint(ep)
            }
            directory.removeNode(nid)
            ratchetStore.clear(nid)
            // For stale node B, the entries B→C and A→B are both removed.
            routes.entries.removeAll { it.key == nid || it.value == nid }
        }
        // MPR selection runs once after all stale nodes are removed, not once per node.
        topology.selectMpr()
        publishPeers()
    }

    /**
     * Drop chunked-send entries older than 30 min and the on-disk
     * caches for them, plus file metadata, completed ids and recent
     * hashes older than 10 min.
     */
    private fun pruneSentFiles() {
        // With now at 2_000_000 ms, the cutoff is 200_000, so entries with ts below that are
        // dropped.
        val cutoff = System.currentTimeMillis() - SENT_FILE_CACHE_TTL_MS
        sentFileChunks.entries.removeAll { (id, sent) ->
            if (sent.ts < cutoff) {
                // A failed delete is ignored and the map entry is still removed.
                runCatching { File(sentFileCacheDir, id).delete() }
                true
            } else false
        }
        fileMeta.entries.removeAll {
            // 600_000 ms is 10 minutes; the clock is read separately for each entry here.
            System.currentTimeMillis() - it.value.ts > 600_000L
        }
        val now = System.currentTimeMillis()
        completedFileIds.entries.removeAll { now - it.value > 600_000L }
        recentFileHashes.entries.removeAll { now - it.value > 600_000L }
    }

    // ── Radios ──────────────────────────────────────────────────────

    /** Attach a Wi-Fi hotspot. Idempotent. */
    fun attachWifiHotspot(transport: WifiHotspotTransport) {
        if (wifiHotspot != null) return
        wifiHotspot = transport
        channels.register(RadioChannel(transport))
        // The hotspot callback announces the hotspot once it reports ready.
        transport.onHotspotReady = { announceHotspot() }
        radios.add(transport)
        _radioTransports.value = radios.toList()
    }

    /** Attach the Wi-Fi Direct (P2P) transport. Idempotent. */
    fun attachWifiP2p(transport: WifiP2pTransport) {
        if (wifiP2p != null) return
        wifiP2p = transport
        channels.register(RadioChannel(transport))
        radios.add(transport)
        _radioTransports.value = radios.toList()
    }

    /** Attach the LAN transport. Idempotent. */
    fun attachLan(transport: LanTransport) {
        if (lan != null) return
        lan = transport
        channels.register(RadioChannel(transport))
        radios.add(transport)
        _radioTransports.value = radios.toList()
    }

    /**
     * Attach a Wi-Fi Aware (NAN) transport. Idempotent. The transport is
     * NOT registered with `channels`; only its state messages and peer
     * discoveries are wired up.
     */
    fun attachWifiAware(transport: WifiAwareTransport) {
        // Because it is never added to radios, this transport also never appears in
        // _radioTransports.
        if (wifiAware != null) return
        wifiAware = transport
        transport.onState = { diag -> logDiag(diag) }
        transport.onPeerDiscovered = { info -> handleAwareDiscovery(info) }
    }

    /**
     * Attaches Bluetooth Classic once; later calls return early, and the first call registers its
     * channel and publishes the updated radio list.
     */
    fun attachBluetoothClassic(transport: BluetoothClassicTransport) {
        if (bluetoothClassic != null) return
        bluetoothClassic = transport
        channels.register(RadioChannel(transport))
        radios.add(transport)
        _radioTransports.value = radios.toList()
    }

    private fun buildLanHello(): ByteArray {
        val j = JSONObject()
        j.put("type", "hello")
        j.put("peerId", identity.nodeId)
        j.put("name", identity.displayName)
        j.put("pub", Crypto.b64(identity.publicKey))
        j.put("caps", buildCapabilities().toJson())
        // Neighbors are sent as a single comma-joined string of node ids, not as a JSON array.
        j.put("nei", topology.neighbors().joinToString(",") { it.nodeId })
        // With no LAN transport attached, or a null localIp, the ip field is an empty string.
        j.put("ip", lan?.localIp() ?: "")
        return j.toString().toByteArray(Charsets.UTF_8)
    }

    private fun buildCapabilities(): PeerCapabilities {
        // "ble" is always listed, and other names only for attached transports; with LAN and P2P
        // attached, the set is {ble, wifi-direct, lan}.
        val transports = mutableSetOf("ble")
        if (wifiHotspot != null) transports += "wifi-hotspot"
        if (wifiP2p != null) transports += "wifi-direct"
        if (lan != null) transports += "lan"
        if (wifiAware != null) transports += "wifi-aware"
        if (bluetoothClassic != null) transports += "bluetooth-classic"

        val (batteryPercent, isCharging) = readBattery()
        return PeerCapabilities(
            transports = transports,
            canHotspot = wifiHotspot?.localHotspotInfo != null,
            canP2pGo = true,
            hasInternet = onInternetRequest != null,
            // MAC addresses are exposed only once they are known (non-empty).
            p2pAddress = wifiP2p?.myDeviceAddress?.takeIf { it.isNotEmpty() },
            classicAddr = bluetoothClassic?.localAddress?.takeIf { it.isNotEmpty() },
            uplink = uplinkType(),
            battery = batteryPercent,
            charging = isCharging
        )
    }

    /** Snapshot device battery via BatteryManager. Falls back to 100/false on error. */
    private fun readBattery(): Pair<Int, Boolean> = runCatching {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as an integer percentage.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val isCharging = bm.isCharging
        level to isCharging
    }.getOrDefault(100 to false)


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
        val localAddr = wifiP2p?.myDeviceAddress ?: ""
        if (p2pAddr.isNotEmpty() && localAddr.isNotEmpty()) {
            if (localAddr < p2pAddr) {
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
        val localAddr = p2p.myDeviceAddress
        if (localAddr.isEmpty() || peerAddr.isEmpty()) return
        if (localAddr < peerAddr) {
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
            put("ttl", DEFAULT_TTL)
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
            put("ttl", DEFAULT_TTL)
        }
        floodToAll(json)
    }

    /** 经由网关代理发起一次互联网访问。返回响应 JSON，超时 30s 返回 null。 */
    suspend fun requestInternet(gateway: MeshGateway, requestJson: String): String? {
        // The deferred is registered before the request is flooded, so a fast reply can find it.
        // The entry is removed in both outcomes: a reply, or null after 30,000 ms.
        val reqId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String?>()
        pendingRequests[reqId] = deferred
        val session = getOrCreateInitiatorSession(gateway.peerId, gateway.publicKey)
        floodToAll(buildGatewayPayload("gwreq", reqId, gateway.peerId, requestJson, session))
        return withTimeoutOrNull(GW_REQUEST_TIMEOUT_MS) { deferred.await() }.also { pendingRequests.remove(reqId) }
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
        if (data.size > MAX_ATTACHMENT_BYTES) return  // > 1 MB 拒绝

        val session = getOrCreateInitiatorSession(peer.peerId, peer.publicKey)
        val filePayload = buildAttachment(name, mime, data)
        val encrypted = buildEncryptedMessage("file", session, peer.peerId, filePayload, false)
        ratchetStore.persist(peer.peerId, session)
        val encFrame = encrypted.toString().toByteArray()
        if (data.size <= SMALL_ATTACHMENT_BYTES) {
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
        if (data.size <= SMALL_ATTACHMENT_BYTES) {
            val json = buildPubMsg("", buildAttachment(name, mime, data))
            val msgId = json.optString("msgId"); markSeen(msgId)
            floodToAll(json, preferWifi = true)
            return
        }
        // 大文件：写入缓存后按 512 B 分片入队发送
        val totalChunks = (data.size + FILE_CHUNK_BYTES - 1) / FILE_CHUNK_BYTES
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


    private fun ensureSendLoop() {
        // An active loop is reused, so only one loop drains the queue at a time.
        if (sendLoopJob?.isActive == true) return
        sendLoopJob = scope.launch { sendLoop() }
    }

    private suspend fun sendLoop() {
        while (true) {
            val t = sendQueue.pollFirst()
            if (t != null) {
                // Each file starts after a random pause of 0 to 1500 ms.
                delay(Random.nextLong(0, 1500))
                sendFileTask(t)
                // When the queue runs dry, the last progress value stays in place for 500 ms
                // before being cleared.
                if (sendQueue.isEmpty()) {
                    delay(500)
                    _sendProgress.value = null
                }
                continue
            }
            // With no file queued, the file with the fewest pending seqs is resent first; for sets
            // of sizes 3 and 10, the set of 3 goes first.
            val nextResend = pendingResends.entries
                .filter { it.value.isNotEmpty() }
                .minByOrNull { it.value.size }
            if (nextResend != null) {
                val seqs = nextResend.value.toIntArray().sortedArray()
                // The set is copied and sorted before it is cleared, so seqs added later wait for
                // a later pass.
                nextResend.value.clear()
                resendChunks(nextResend.key, seqs)
                continue
            }
            // Reached only when no resends are pending; the loop ends, and ensureSendLoop can
            // start a new one later.
            if (sendQueue.isEmpty()) {
                _sendProgress.value = null
                break
            }
        }
    }

    private suspend fun sendFileTask(t: FileSendTask) {
        val data = readSentFile(t.fileId) ?: return  // 文件不可读则跳过
        val total = t.totalChunks

        // 等待至少 1 个 peer 就绪再开始发送（广播通道除外）
        val hasBroadcast = channels.ready().any { it.kind == ChannelKind.BROADCAST }
        // Without a broadcast channel, sending waits up to 8 s for a subscribed BLE peer, then
        // goes ahead anyway.
        if (!hasBroadcast) waitForNotifySubscription()

        for (i in 0 until total) {
            val off = i * FILE_CHUNK_BYTES
            // Chunk i starts at byte i*512 and is at most 512 bytes long; a 1300-byte file with
            // total 3 has a last chunk at offset 1024 of 276 bytes.
            val chunk = data.copyOfRange(off, off + minOf(FILE_CHUNK_BYTES, data.size - off))
            val chunkJson = org.json.JSONObject().apply {
                put("type", "filechunk")
                put("fileId", t.fileId); put("seq", i); put("total", total)
                put("fileName", t.fileName); put("mime", t.mime); put("size", data.size)
                put("crc", Crc32.crc(chunk, 0, chunk.size))
                put("data", Base64.encodeToString(chunk, Base64.NO_WRAP))
                put("src", identity.nodeId)
                put("srcPub", Crypto.b64(identity.publicKey))
                put("name", identity.displayName)
                put("ts", System.currentTimeMillis())
                put("ttl", DEFAULT_TTL)
            }
            // 串行化：每次锁定发送一个 chunk，释放让其他协程拿锁
            fileChunkSendMutex.withLock {
                floodFileChunk(chunkJson)
            }
            // 进度每 32 chunk 更新一次
            if (i == total - 1 || (i and 31) == 0)
                _sendProgress.value = FileSendProgress(t.fileId, t.fileName, i + 1, total, sendQueue.size)
            delay(FILE_CHUNK_SEND_INTERVAL_MS)
        }
        logTransfer("SENT-DONE ${t.fileId} $total blocks")
        pendingResends.remove(t.fileId)
    }

    // 文件发送前等待至少一个 peer 订阅 notify（最多 8s）
    private suspend fun waitForNotifySubscription(maxWaitMs: Long = 8000L) {
        val start = System.currentTimeMillis()
        val deadline = start + maxWaitMs
        // Polls every 250 ms until some connected address reports a subscription, or until the
        // deadline passes.
        while (System.currentTimeMillis() < deadline) {
            val anyReady = bleLink.connectedAddresses.any { addr ->
                bleLink.isSubscribed(addr)
            }
            if (anyReady) {
                logDiag("filechunk-notify-ready waited=${System.currentTimeMillis() - start}ms")
                return
            }
            delay(250)
        }
        logDiag("filechunk-no-notify wait timeout ${maxWaitMs}ms, sending anyway")
    }

    private fun floodFileChunk(obj: JSONObject): Boolean {
        val bytes = obj.toString().toByteArray()
        // A ready broadcast channel carries the chunk by itself, with no per-peer BLE sends, and
        // the result is true.
        if (channels.ready().any { it.kind == ChannelKind.BROADCAST }) {
            radioBroadcast(bytes)
            return true
        }
        val subscribed = bleLink.connectedAddresses.filter { addr ->
            bleLink.isSubscribed(addr)
        }
        if (subscribed.isNotEmpty()) {
            fileChunkNoSubLogged = false
            for (addr in subscribed) {
                bleLink.sendReliableQueued(addr, bytes)
            }
            return true
        } else {
            // The flag logs the no-subscriber case only once, and it resets after the next
            // successful send.
            if (!fileChunkNoSubLogged) {
                logDiag("filechunk-ble-nosub connected=${bleLink.connectedAddresses.size}")
                fileChunkNoSubLogged = true
            }
            return false
        }
    }

    /**
     * Splits data into 512-byte pieces, the last one possibly shorter; empty input gives an empty
     * list.
     */

    private fun chunkFile(data: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>((data.size / FILE_CHUNK_BYTES) + 1)
        var off = 0
        while (off < data.size) {
            val n = minOf(FILE_CHUNK_BYTES, data.size - off)
            out += data.copyOfRange(off, off + n)
            off += n
        }
        return out
    }


    /**
     * The cutoff is inclusive: a payload of exactly 1048576 bytes takes sendFile, while 1048577
     * bytes takes the reliable stream.
     */
    fun sendLargeFile(peer: MeshPeer, name: String, mime: String, data: ByteArray) {
        // Up to 1 MiB goes through the regular file path; larger files use the reliable channel.
        if (data.size <= MAX_ATTACHMENT_BYTES) {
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
            put("nei", topology.neighbors().joinToString(",") { it.nodeId })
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
        val dir = attachmentsDir()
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

    /** Stores a received file payload under its token in the attachments dir and returns the file. */
    internal fun saveIncomingFile(token: String, data: ByteArray): File =
        File(attachmentsDir(), token).also { it.writeBytes(data) }

    private fun attachmentsDir(): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "attachments").also { runCatching { it.mkdirs() } }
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



    private fun floodToAll(json: JSONObject, preferWifi: Boolean = false) {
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
        if (payload.isNotEmpty() && payload[0] == FC_RELIABLE) {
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
            FrameType.PING -> {
                linkQuality.onPingReceived(endpointId, frame.seq)
                logDiag("link rx PING seq=${frame.seq} from=${endpointId.take(8)}")
                sendPong(endpointId, frame.seq)
            }
            FrameType.PONG -> linkQuality.onPongReceived(endpointId, frame.seq)
            else -> logDiag("link-frame ${frame.jsonType()} ${frame.payload.size}B")
        }
    }

    private fun sendPong(endpointId: String, echoSeq: Int) {
        val pong = LinkFrame(
            type = FrameType.PONG,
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
            lossRate = linkQuality.loss(endpointId).toDouble()
        )
        topology.upsertNeighbor(peerId, endpointId, quality)
        if (!neiStr.isNullOrEmpty()) {
            topology.updateTwoHop(peerId, neiStr.split(',').filter { it.isNotEmpty() }.toSet())
        }
        topology.selectMpr()
    }

    fun topologySnapshot(): org.json.JSONObject {
        val o = org.json.JSONObject()
        val selfId = runCatching { identity.nodeId }.getOrDefault("")
        o.put("self", selfId)

        val neighbors = topology.neighbors()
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

        val twoHopIds = topology.twoHopNodeIds().sorted()
        o.put("twoHopCount", twoHopIds.size)
        o.put("twoHop", org.json.JSONArray(twoHopIds.map { id ->
            org.json.JSONObject().apply {
                put("nodeId", id)
                put("coverers", org.json.JSONArray(topology.coverersOf(id).toList()))
            }
        }))

        o.put("mpr", org.json.JSONArray(topology.mpr().toList()))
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

            if (msgId.isNotEmpty()) sendDeliveryAck(src, msgId)

            val content = String(plain, Charsets.UTF_8)
            val isFile = json.optString("type") == "file"
            scope.launch {
                messageRepository.save(
                    ChatMessage(
                        conversationId = src,
                        senderId = src,
                        body = if (isFile) "" else content,
                        timestamp = System.currentTimeMillis(),
                        direction = Direction.INCOMING,
                        transport = Transport.MESH,
                        status = MessageStatus.DELIVERED,
                        attachment = if (isFile) content else null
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
                    conversationId = LOBBY_ID,
                    senderId = src,
                    body = body,
                    timestamp = ts,
                    direction = com.vellenix.android.core.model.Direction.INCOMING,
                    transport = com.vellenix.android.core.model.Transport.MESH,
                    status = com.vellenix.android.core.model.MessageStatus.DELIVERED,
                    attachment = attachment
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



    private fun requestMissingChunks(r: FileReassembly) {
        val missing = JSONArray()
        // Request a bounded slice and let later rounds fill in the rest.
        val reqCap = FILE_CHUNK_REQ_MAX_MISSING
        var listed = 0
        var firstMissing = -1
        var lastMissing = -1
        var totalMissing = 0
        for (i in 0 until r.total) {
            if (!r.parts.containsKey(i)) {
                totalMissing++
                if (firstMissing < 0) firstMissing = i
                if (listed < reqCap) { missing.put(i); listed++ }
                lastMissing = i
            }
        }
        val obj = JSONObject()
        obj.put("type", "filechunk-req")
        obj.put("fileId", r.fileId)
        obj.put("missing", missing)
        obj.put("src", identity.nodeId)
        obj.put("ttl", DEFAULT_TTL)
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        for (ep in bleLink.connectedAddresses) bleLink.sendReliable(ep, bytes)
        radioBroadcast(bytes)
        logDiag(
            "filechunk-req ${r.fileId} listed=${missing.length()} " +
            "totalMissing=$totalMissing range=$firstMissing..$lastMissing " +
            "got=${r.parts.size}/${r.total}"
        )
        logTransfer("REQ ${r.fileId} missing=${missing.length()}/${r.total}")
    }

    private fun handleFileChunkReq(endpointId: String, json: JSONObject) {
        val fileId = json.optString("fileId")
        if (sentFileChunks[fileId] == null) return
        val missing = json.optJSONArray("missing") ?: return
        val pending = pendingResends.getOrPut(fileId) { ConcurrentHashMap.newKeySet() }
        for (i in 0 until missing.length()) {
            val seq = missing.optInt(i, -1)
            if (seq >= 0) pending += seq
        }
        logDiag("filechunk-req ${fileId} miss=${missing.length()} pending=${pending.size}")
        ensureSendLoop()
    }

    private suspend fun resendChunks(fileId: String, missing: IntArray) {
        val f = sentFileChunks[fileId] ?: return
        val data = readSentFile(fileId) ?: return
        val totalChunks = f.totalChunks
        for (seq in missing) {
            if (seq < 0 || seq >= totalChunks) continue
            val off = seq * FILE_CHUNK_BYTES
            val len = minOf(FILE_CHUNK_BYTES, data.size - off)
            val chunkBytes = data.copyOfRange(off, off + len)
            val obj = JSONObject()
            obj.put("type", "filechunk")
            obj.put("fileId", fileId)
            obj.put("seq", seq)
            obj.put("total", totalChunks)
            obj.put("fileName", f.fileName)
            obj.put("mime", f.mime)
            obj.put("size", data.size)
            obj.put("crc", Crc32.crc(chunkBytes, 0, chunkBytes.size))
            obj.put("data", Base64.encodeToString(chunkBytes, Base64.NO_WRAP))
            obj.put("src", identity.nodeId)
            obj.put("srcPub", Crypto.b64(identity.publicKey))
            obj.put("name", identity.displayName)
            obj.put("ts", System.currentTimeMillis())
            obj.put("ttl", DEFAULT_TTL)
            val ok = fileChunkSendMutex.withLock { floodFileChunk(obj) }
            delay(if (ok) FILE_CHUNK_SEND_INTERVAL_MS else 250L)
        }
        logDiag("resend-done $fileId ${missing.size} chunks")
    }

    private fun handleFileMeta(endpointId: String, json: JSONObject) {
        val fileId = json.optString("fileId")
        val sha256 = json.optString("sha256")
        val size = json.optInt("size", 0)
        if (fileId.isEmpty() || sha256.isEmpty() || size <= 0) return
        if (isSeen(fileId)) return
        markSeen(fileId)
        val fileName = json.optString("fileName")
        val mime = json.optString("mime")
        val src = json.optString("src")
        val srcPub = Crypto.fromB64(json.optString("srcPub"))
        val name = json.optString("name")
        val ts = json.optLong("ts", System.currentTimeMillis())
        val dst = json.optString("dst")
        fileMeta[fileId] = FileMeta(fileId, fileName, mime, size, sha256, src, srcPub, name, ts, dst)
        logDiag("filemeta-recv $fileId $size")
        val ttl = json.optInt("ttl", 0)
        if (ttl > 0 && dst.isEmpty()) forwardToOthers(endpointId, json, ttl - 1)
    }

    private fun handleReliableData(endpointId: String, data: ByteArray) {
        val r = fileReceivers.getOrPut(endpointId) { FileReceiver() }
        if (!r.headerParsed) {
            val combined = if (r.headerBuf.isNotEmpty()) r.headerBuf + data else data
            if (combined.isEmpty()) return  // Do not parse an empty header buffer.
            // Header: one length byte followed by the UTF-8 file id.
            val idLen = combined[0].toInt() and 0xFF
            if (combined.size < 1 + idLen) {
                r.headerBuf = combined
                return
            }
            r.fileId = String(combined, 1, idLen, Charsets.UTF_8)
            r.headerParsed = true
            val remaining = combined.size - 1 - idLen
            if (remaining > 0) {
                appendReliableData(r, combined, 1 + idLen, remaining)
            }
        } else {
            appendReliableData(r, data, 0, data.size)
        }
    }

    // Buffers stream bytes only up to the size announced in the file's metadata.
    private fun appendReliableData(r: FileReceiver, src: ByteArray, off: Int, len: Int) {
        if (r.fileId == null) return
        val limit = r.fileId?.let { fileMeta[it]?.size }
        if (limit == null || r.buffer.size().toLong() + len > limit) {
            logDiag("file-stream-drop ${r.fileId}")
            r.fileId = null
            r.buffer.reset()
            return
        }
        r.buffer.write(src, off, len)
    }

    private fun handleReliableFinish(endpointId: String) {
        val r = fileReceivers.remove(endpointId) ?: return
        val fId = r.fileId ?: return
        if (!r.headerParsed) return  // Do not finish an incomplete header.
        val bytes = r.buffer.toByteArray()
        if (bytes.isEmpty()) return
        val m = fileMeta[fId]
        logDiag("file-recv $fId ${bytes.size}B")
        if (m == null) { logDiag("file-no-meta $fId"); return }
        if (bytes.size != m.size) {
            logDiag("file-size-mismatch $fId ${bytes.size} != ${m.size}"); return
        }
        if (Crypto.sha256Hex(bytes) != m.sha256) {
            logDiag("file-sha-mismatch $fId"); return
        }
        val local = persistAttachmentFile(m.fileName, m.mime, bytes)
        if (m.dst.isEmpty()) {
            // Public lobby file: persist this node's copy.
            persistLobbyMessage(m.src, m.displayName, m.srcPub, "", m.ts, local)
            fileMeta.remove(fId)
            // Pass the file on to the other direct peers.
            val peers = bleLink.connectedAddresses.filter { it != endpointId }
            for (peer in peers) writeReliableFile(reliableChannel(peer), fId, bytes)
        } else if (m.dst == identity.nodeId) {
            fileMeta.remove(fId)
            scope.launch {
                messageRepository.save(
                    ChatMessage(
                        senderId = m.src,
                        conversationId = m.src,
                        body = "",
                        timestamp = m.ts,
                        direction = Direction.INCOMING,
                        transport = Transport.MESH,
                        status = MessageStatus.DELIVERED,
                        attachment = local
                    )
                )
                upsertContact(
                    m.src,
                    m.displayName.ifEmpty { m.src.take(12) },
                    m.srcPub
                )
            }
        }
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
        val srcPublicKey = Crypto.fromB64(json.optString("srcPub"))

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
        val srcPublicKey = Crypto.fromB64(json.optString("srcPub"))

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
        ack.put("ttl", DEFAULT_TTL)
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
        val ackedMsgId = json.optString("msgId")
        val rowId = pendingAcks.remove(ackedMsgId) ?: return
        scope.launch {
            runCatching { messageRepository.updateStatus(rowId, MessageStatus.DELIVERED) }
        }
    }

    private fun handleGwAnnounce(endpointId: String, json: JSONObject) {
        val gwId = json.optString("gwId")
        val ttl = json.optInt("ttl", 0)
        if (gwId.isEmpty() || gwId == identity.nodeId) return
        val hops = (DEFAULT_TTL - ttl).coerceAtLeast(0)
        val gw = MeshGateway(
            peerId = gwId,
            displayName = json.optString("name"),
            publicKey = json.optString("pub").let { Crypto.fromB64(it) },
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
        val srcPublicKey = Crypto.fromB64(json.optString("srcPub"))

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
        gatewayMap.entries.removeAll { now - it.value.second > GATEWAY_SEEN_TTL_MS } // 3 min stale threshold
        // The newest updatedAt comes first.
        _gateways.value = gatewayMap.values.map { it.first }.sortedByDescending { it.updatedAt }
    }

    private fun getOrCreateInitiatorSession(peerId: String, peerPub: ByteArray) =
        ratchetStore.getOrCreateInitiator(peerId, peerPub, identity.keyPair())

    private fun getOrCreateResponderSession(srcPeerId: String, srcPub: ByteArray, ephPub: ByteArray) =
        ratchetStore.getOrCreateResponder(srcPeerId, srcPub, ephPub, identity.keyPair())

    suspend fun upsertContact(id: String, name: String, publicKey: ByteArray) {
        // isFriend persistent behalten — manuell adds bleiben Friends, unsure-bleiben-unsure.
        val isFriend = contactRepository.isFriend(id)
        contactRepository.upsert(Contact(id, name, Crypto.b64(publicKey), Transport.MESH,
            System.currentTimeMillis(), isFriend = isFriend))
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
        private const val TAG = "MeshManager"
        /**
         * The hop budget given to packets this node originates.
         */
        private const val INITIAL_TTL = 7
        private const val MAX_SEEN = 512
        private const val SEEN_TTL_MS = 300_000L  // 5 min — msgIds older than this are evicted
        private const val GATEWAY_SEEN_TTL_MS = 180_000L  // gateway ads 3 min
        private const val KEEPALIVE_INTERVAL_MS = 5_000L  // ping peers every 5 s
        private const val PEER_PRUNE_INTERVAL_MS = 30_000L
        private const val PEER_STALE_MS = 90_000L
        private const val MAX_LOBBY_HISTORY = 50
        // Per-destination send backoff (adaptive pacing)
        private const val SEND_BACKOFF_MAX_MS = 1_500L   // hard cap on accumulated backoff
        // File transfer
        private const val MAX_FILE_BYTES = 64 * 1024 * 1024
        // Maximum attachment size.
        const val MAX_ATTACHMENT_BYTES = 1024 * 1024
        // Attachments up to this size count as small.
        const val SMALL_ATTACHMENT_BYTES = 32 * 1024
        /**
         * Together with FILE_CHUNK_MAX_REQS, this bounds re-requests to 120 × 2 s = 240 s for one
         * transfer.
         */
        private const val FILE_CHUNK_REQ_INTERVAL_MS = 2_000L
        private const val FILE_CHUNK_MAX_REQS = 120
        // Delay between consecutive chunks so the link has time to recover.
        private const val FILE_CHUNK_SEND_INTERVAL_MS = 8L
        // How long to wait after a chunk-req is received before sending prefetched chunks.
        private const val FILE_CHUNK_REQ_DELAY_MS = 2_000L
        // How often the background check scans for stalled receivers and re-requests chunks.
        private const val FILE_CHUNK_REQ_CHECK_INTERVAL_MS = 2_000L
        // Bytes per chunk.
        private const val FILE_CHUNK_BYTES = 512
        /**
         * With 512-byte chunks, one request can name up to 512 × 512 = 256 KiB of missing data. A
         * 1 MiB attachment is 2048 chunks, and MAX_FILE_BYTES is 131072 chunks.
         */
        private const val FILE_CHUNK_REQ_MAX_MISSING = 512
        /**
         * Receivers older than 10 minutes are eligible for eviction.
         */
        private const val FILE_REASSEMBLY_TTL_MS = 10 * 60_000L  // evict stale receivers after 10 min
        /**
         * Sent files stay cached for 30 minutes so resend requests can still be served.
         */
        private const val SENT_FILE_CACHE_TTL_MS = 30 * 60_000L  // keep sent files for 30 min
        // Type byte prepended to reliable outbound frames.
        private const val RELIABLE_MAGIC: Byte = 0x00
        // Cooldown before the same message is forwarded to the gateway again.
        private const val GW_FORWARD_COOLDOWN_MS = 20_000L
        // Link-layer NACK interval.
        private const val LINK_NACK_INTERVAL_MS = 2_000L
        // Timeout for gateway requests.
        private const val GW_REQUEST_TIMEOUT_MS = 30_000L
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
        private const val REASSEMBLY_TIMEOUT_MS = 600_000L
        /** How long a forwarded announcement counts as fresh, debouncing
         *  re-announcements. */
        private const val GW_DEDUP_MS: Long = 20_000L
    }

    /**
     * Incoming file state for one endpoint. Header bytes collect in headerBuf until headerParsed
     * is set, and body bytes then collect in buffer.
     */
    private class FileReceiver {
        var fileId: String? = null
        var headerParsed: Boolean = false
        var headerBuf: ByteArray = ByteArray(0)
        val buffer = ByteArrayOutputStream()
    }

    /**
     * One queued outgoing file, with its chunk count fixed when queued.
     */
    private class FileSendTask(
        val fileId: String,
        val fileName: String,
        val mime: String,
        val totalChunks: Int,
    )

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

/*
 * Turns a received file payload into an incoming mesh chat message. It reads the file's bytes,
 * stores them under the metadata token, and records the name, type, size and stored path as JSON.
 * It then saves the message and updates the sender's contact.
 */


internal suspend fun MeshManager.handleFilePayload(payload: Payload.File, meta: PendingFileMeta) {
    // Unreadable or missing payload files are dropped silently
    val bytes = try {
        payload.asJavaFile()?.readBytes()
    } catch (e: Exception) {
        null
    } ?: return
    val path = saveIncomingFile(meta.token, bytes)
    val info = JSONObject().apply {
        put("name", meta.name)
        put("mime", meta.mime)
        // Size is the count of bytes actually read, not meta.size.
        put("size", bytes.size)
        put("path", path.absolutePath)
    }.toString()
    // Lobby files land in the "#lobby" chat, others in the sender's chat.
    messageRepository.save(
        ChatMessage(
            conversationId = if (meta.isLobby) LOBBY_ID else meta.src,
            senderId = meta.src, body = "",
            timestamp = System.currentTimeMillis(),
            direction = Direction.INCOMING, transport = Transport.MESH,
            status = MessageStatus.DELIVERED, attachment = info,
        )
    )
    // The first 12 characters of the sender id serve as the contact name.
    upsertContact(meta.src, meta.src.take(12), meta.srcPub)
}

/** Persists an incoming mesh message unless it is already stored, then upserts the sender contact. */
internal suspend fun MeshManager.storeIncomingMsg(
    msgId: String,
    src: String,
    isFile: Boolean,
    body: String,
    srcPub: ByteArray
) {
    if (msgId.isEmpty() || !messageRepository.existsByMsgId(msgId)) {
        messageRepository.save(
            ChatMessage(
                msgId = msgId.ifEmpty { null },
                conversationId = src,
                senderId = src,
                body = if (isFile) "" else body,
                timestamp = System.currentTimeMillis(),
                direction = Direction.INCOMING,
                transport = Transport.MESH,
                status = MessageStatus.DELIVERED,
                attachment = if (isFile) body else null
            )
        )
    }
    upsertContact(src, src.take(12), srcPub)
}

/*
 * Suspends until the given deferred completes, then returns its string result.
 */


internal suspend fun MeshManager.requestInternet(outbound: CompletableDeferred<String>): String {
    return outbound.await()
}
