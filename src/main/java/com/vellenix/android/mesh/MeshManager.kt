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
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.data.db.SessionDao
import com.vellenix.android.data.repository.ContactRepository
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.link.LinkQualityTracker
import com.vellenix.android.mesh.link.LinkReliableBroadcast
import com.vellenix.android.mesh.log.FileLogger
import com.vellenix.android.mesh.radio.RadioTransport
import com.vellenix.android.mesh.topology.TopologyTable
import com.vellenix.android.mesh.transport.BleChannel
import com.vellenix.android.mesh.transport.Channel
import com.vellenix.android.mesh.transport.ChannelManager
import com.vellenix.android.mesh.transport.ChannelQuality
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.mesh.wifi.WifiAwareTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import com.vellenix.android.transport.reliable.ReliableLayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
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

    // Multi-channel transport layer. BLE is registered at construction.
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
        TopologyTable(localNodeId = nodeId).apply {
            onLog = { m -> logDiag("topo $m") }
        }
    }

    // The BLE byte channel, wrapping BleVelleNix.
    private val bleChannel = BleChannel(
        transport = bleLink,
        qualityFn = {
            ChannelQuality(
                payloadBytes = 2_500L,
                latencyMs = linkQuality.averageRtt(),
                lossRate = linkQuality.averageLoss(),
                battery = 3,
            )
        },
    )

    // Link-layer reliable broadcast; resends go out on all channels.
    private val linkReliable = LinkReliableBroadcast(
        selfNodeId = { identity.nodeId },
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

    // Node IDs to whom we have already sent a friend request.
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

    private var isRunning: Boolean = false
    /**
     * Returns "none" until it is reassigned.
     */
    private var uplinkType: () -> String = { "none" }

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

    private val pendingAcks = ConcurrentHashMap<String, Long>()  // msgId → sentAt epoch ms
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
    private var bluetoothClassic: BluetoothClassicTransport? = null
    private var lan: LanTransport? = null
    private var wifiAware: WifiAwareTransport? = null
    private var wifiHotspot: WifiHotspotTransport? = null
    private var wifiP2p: WifiP2pTransport? = null

    @Volatile
    private var fileChunkNoSubLogged: Boolean = false

    /**
     * A msgId dedup cache, with MAX_SEEN and SEEN_TTL_MS defined as its size and age limits.
     */
    private val seen = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * A plain ArrayDeque, not synchronized.
     */
    private val lobbyHistory = ArrayDeque<org.json.JSONObject>()

    // msgId → time the message was forwarded to the gateway.
    private val gwForwardedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // msgId → time a hotspot peer relayed this gateway-bound message to us.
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
     * Pairs each gateway with a Long, under a string key.
     */
    private val gatewayMap = LinkedHashMap<String, Pair<MeshGateway, Long>>()
    /**
     * Each deferred completes with a response string, with GW_REQUEST_TIMEOUT_MS defined as the 30
     * s wait.
     */
    private val pendingRequests = HashMap<String, CompletableDeferred<String>>()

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
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()
    /**
     * Uses app-specific external storage, or internal filesDir when getExternalFilesDir returns
     * null. The result of mkdirs is not checked.
     */
    private val sentFileCacheDir: File by lazy {
        File(context.getExternalFilesDir(null) ?: context.filesDir, "sent-cache").apply { mkdirs() }
    }
    private val sendQueue = ArrayDeque<FileSendTask>()
    private val _sendProgress = MutableStateFlow<FileSendProgress?>(null)
    val sendProgress: StateFlow<FileSendProgress?> = _sendProgress
    /**
     * Serialises chunk sending between coroutines without blocking a thread.
     */
    private val fileChunkSendMutex = Mutex()
    /**
     * Maps a string key to a mutable set of chunk indices.
     */
    private val pendingResends = ConcurrentHashMap<String, MutableSet<Int>>()

    /**
     * The mutable list, mirrored read-only by _radioTransports.
     */
    private val radios = ArrayList<RadioTransport>()
    private val _radioTransports = MutableStateFlow<List<RadioTransport>>(emptyList())
    val radioTransports: StateFlow<List<RadioTransport>> = _radioTransports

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
}
