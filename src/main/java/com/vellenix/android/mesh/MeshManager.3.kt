/*
 * MeshManager ties the BLE mesh link and a set of attachable radio transports to one node
 * identity, a peer directory, a ratchet store and a reliable delivery layer. Each attach call
 * registers the transport once, in most cases wrapping it in a RadioChannel for the shared
 * ChannelManager and publishing a new snapshot of the radio list. Coroutine loops on one scope
 * tick the reliable layer and broadcast NACKs. Keepalive, peer pruning and file-state pruning
 * share maps keyed by endpoint or node id. Hello payloads and capabilities are rebuilt on each
 * call from the attached transports, battery state and uplink callbacks, so they always reflect
 * the current setup.
 */
package com.vellenix.android.mesh

import android.content.Context
import android.os.BatteryManager
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.link.LinkFrame
import com.vellenix.android.mesh.link.LinkFrameCodec
import com.vellenix.android.mesh.link.LinkQualityTracker
import com.vellenix.android.mesh.link.LinkReliableBroadcast
import com.vellenix.android.mesh.radio.RadioTransport
import com.vellenix.android.mesh.transport.ChannelManager
import com.vellenix.android.mesh.transport.RadioChannel
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.mesh.wifi.WifiAwareTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import com.vellenix.android.transport.reliable.ReliableLayer
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The constructor is private, so instances are created only from within this class; context is
 * kept for system service lookups such as the battery query.
 */
class MeshManager private constructor(private val context: Context) {
    private val identity: IdentityManager

    private val bleLink: BleVelleNix

    private val scope: CoroutineScope

    private val linkQuality: LinkQualityTracker

    private val linkReliable: LinkReliableBroadcast

    private val directory: PeerDirectory

    private val ratchetStore: RatchetStore

    private val reliableLayer: ReliableLayer

    /**
     * This is called on every capability build rather than cached, so each hello carries the
     * uplink type current at that moment.
     */
    private var uplinkType: () -> String

    /**
     * A non-null handler is all it takes for capabilities to report hasInternetUplink as true.
     */
    private var onInternetRequest: ((String) -> String)? = null

    /**
     * Shared PING sequence counter; incrementAndGet makes the first sequence 1 and keeps values
     * unique across threads.
     */
    private val linkSeq = AtomicInteger()

    private val sentHello = ConcurrentHashMap.newKeySet<String>()

    /**
     * Maps node id to node id; pruning removes any entry where the stale node is either the key or
     * the value.
     */
    private val routes = LinkedHashMap<String, String>()

    /**
     * Values are millisecond timestamps; pruneSentFiles drops entries older than 10 minutes, as it
     * does for recentFileHashes.
     */
    private val completedFileIds = ConcurrentHashMap<String, Long>()

    private val recentFileHashes = ConcurrentHashMap<String, Long>()

    private val fileMeta = ConcurrentHashMap<String, FileMeta>()

    /**
     * Keyed by endpoint, so pruning a node removes the receiver of each of its endpoints.
     */
    private val fileReceivers = ConcurrentHashMap<String, FileReceiver>()

    /**
     * Each entry's id also names a cache file under sentFileCacheDir, which pruneSentFiles deletes
     * together with the entry.
     */
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()

    /**
     * Mutable working list; each attach publishes a copy via toList, so collectors of
     * _radioTransports never see later additions mutate a list they already hold.
     */
    private val radios = ArrayList<RadioTransport>()

    private val _radioTransports = MutableStateFlow<List<RadioTransport>>(emptyList())

    private var linkNackJob: Job? = null

    private var reliableTickJob: Job? = null

    private var isRunning = false

    private val channels = ChannelManager()

    private var lan: LanTransport? = null

    private var wifiAware: WifiAwareTransport? = null

    private var wifiHotspot: WifiHotspotTransport? = null

    private var wifiP2p: WifiP2pTransport? = null

    private var bluetoothClassic: BluetoothClassicTransport? = null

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
            val ping = LinkFrame(2, 0, 1, seq, identity.nodeId, "", ByteArray(0))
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
                delay(2000L)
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
        val stale = directory.nodeIds().filter { now - directory.lastSeenOf(it) > 90_000L }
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
        val cutoff = System.currentTimeMillis() - 30L * 60_000L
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
        transport.setOnHotspotReady { announceHotspot() }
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
        transport.setOnState { diag -> logDiag(diag) }
        transport.setOnPeerDiscovered { info -> handleAwareDiscovery(info) }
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
            supportedTransports = transports,
            bridgeHotspotRunning = wifiHotspot?.localHotspotInfo != null,
            wifiDirectCapable = true,
            hasInternetUplink = onInternetRequest != null,
            // MAC addresses are exposed only once they are known (non-empty).
            wifiP2pMac = wifiP2p?.myDeviceAddress?.takeIf { it.isNotEmpty() },
            btClassicMac = bluetoothClassic?.localAddress?.takeIf { it.isNotEmpty() },
            uplinkType = uplinkType(),
            batteryPercent = batteryPercent,
            isCharging = isCharging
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
}
