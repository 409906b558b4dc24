/*
 * Runs one mesh session over BLE and whichever optional Wi-Fi P2P, LAN, Wi-Fi Aware, hotspot and
 * RFCOMM transports are supplied. start() gives BLE and Aware the node id, starts BLE, loads
 * ratchet sessions and launches periodic coroutines in the given scope. stop() cancels those
 * coroutines and empties every per-session store: peers, gateways, HELLO set, seen map, pending
 * requests, file-transfer buffers and the spill cache. setAutoMesh saves a flag in shared
 * preferences and starts or stops all transports together with the foreground service.
 * activeGateway picks from the published gateway list, honouring a pinned id.
 */
package com.vellenix.android.mesh

import android.content.Context
import android.content.SharedPreferences
import com.vellenix.android.chat.RatchetStore
import com.vellenix.android.core.DeviceInfo
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.bluetooth.BluetoothClassicTransport
import com.vellenix.android.mesh.radio.RadioTransport
import com.vellenix.android.mesh.wifi.LanTransport
import com.vellenix.android.mesh.wifi.WifiAwareTransport
import com.vellenix.android.mesh.wifi.WifiHotspotTransport
import com.vellenix.android.mesh.wifi.WifiP2pTransport
import java.io.File
import java.util.ArrayDeque
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every transport except BLE may be null and is then skipped by the null-safe calls; when dataDir
 * is null, the spill cache goes under the context cache directory.
 */
class MeshManager(
    private val context: Context,
    private val identity: IdentityManager,
    private val bleLink: BleVelleNix,
    private val scope: CoroutineScope,
    bluetoothClassic: BluetoothClassicTransport? = null,
    wifiP2p: WifiP2pTransport? = null,
    lan: LanTransport? = null,
    wifiAware: WifiAwareTransport? = null,
    wifiHotspot: WifiHotspotTransport? = null,
    dataDir: File? = null,
) {

    // Classic Bluetooth (RFCOMM) transport. Null when not available.
    var bluetoothClassic: BluetoothClassicTransport? = bluetoothClassic
        private set

    // Direct Wi-Fi P2P link. Null when not available.
    var wifiP2p: WifiP2pTransport? = wifiP2p
        private set

    // Same-network TCP link. Null when not available.
    var lan: LanTransport? = lan
        private set

    // Wi-Fi Aware (NAN) link. Null when not available.
    var wifiAware: WifiAwareTransport? = wifiAware
        private set

    // Local hotspot transport. Null when not available.
    var wifiHotspot: WifiHotspotTransport? = wifiHotspot
        private set

    /**
     * Guards start() against a second launch of the periodic jobs; stop() resets it
     * unconditionally.
     */
    var isRunning: Boolean = false
        private set

    /**
     * These handles let stop() cancel each loop; startKeepalive and the chunk check also use them
     * to avoid launching a duplicate loop.
     */
    private var keepaliveJob: Job? = null
    private var reliableTickJob: Job? = null
    private var linkNackJob: Job? = null

    private val prefs: SharedPreferences = context.getSharedPreferences("mesh_settings", Context.MODE_PRIVATE)

    /**
     * Seeded from the stored "autoMesh" preference at construction, defaulting to false, so it
     * reflects the last saved choice before any call.
     */
    private val _autoMesh = MutableStateFlow(prefs.getBoolean("autoMesh", false))

    // Human-readable mesh error, cleared on start() and stop().
    private val _meshError = MutableStateFlow<String?>(null)

    // Label describing how this device currently reaches the internet; assignable from outside.
    var uplinkType: () -> String = { "" }

    private val _peers    = MutableStateFlow<List<MeshPeer>>(emptyList())

    private val _gateways = MutableStateFlow<List<MeshGateway>>(emptyList())

    // Preferred (pinned) gateway peerId — null means the first gateway is used.
    private val _preferredGatewayId = MutableStateFlow<String?>(null)
    val preferredGatewayId: StateFlow<String?> = _preferredGatewayId.asStateFlow()

    /** Network directory of known peers. */
    val directory = PeerDirectory()

    /** nodeIds to which we have already sent a HELLO in the current session. */
    private val sentHello = ConcurrentHashMap.newKeySet<String>()

    /** Ratchet sessions per nodeId, loaded on start() and cleared on stop(). */
    private val ratchetStore = RatchetStore(dataDir, identity)

    private val seen = ConcurrentHashMap<String, Long>()

    /**
     * Insertion-ordered gateway entries, each paired with a Long; emptied on stop().
     */
    private val gatewayMap = LinkedHashMap<String, Pair<MeshGateway, Long>>()

    /**
     * Each waiter gets a null result from stop() rather than being left suspended.
     */
    private val pendingRequests = HashMap<String, CompletableDeferred<String?>>()

    // -------------------------------------------------------------------------
    // File transfer state
    // -------------------------------------------------------------------------

    /** Cached FILE_META metadata per file. */
    private val fileMeta        = ConcurrentHashMap<String, FileMeta>()

    /** Assembly buffers for incoming file chunks. */
    private val fileReassembly  = ConcurrentHashMap<String, FileReassembly>()

    /** File receivers awaiting chunks. */
    private val fileReceivers = ConcurrentHashMap<String, FileReceiver>()

    // Chunks of files we have sent, kept so chunk requests can be answered.
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()

    /** Directory for spilled sent-file chunks; emptied on stop(). */
    private val sentFileCacheDir by lazy { File(dataDir ?: context.cacheDir, "sent_file_cache").apply { mkdirs() } }

    // Outbound file-sending queue.
    private val sendQueue = ArrayDeque<FileSendTask>()
    private var sendLoopJob: Job? = null
    /**
     * Null when nothing is being sent; stop() resets it to null.
     */
    private val _sendProgress = MutableStateFlow<FileSendProgress?>(null)
    val sendProgress: StateFlow<FileSendProgress?> = _sendProgress.asStateFlow()

    val radioTransports: StateFlow<List<RadioTransport>> = MutableStateFlow<List<RadioTransport>>(emptyList()).asStateFlow()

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
        wifiAware?.setMyNodeId(myId)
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
        getTopology().clear()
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
        if (!DeviceInfo.isHuawei) {
            wifiP2p?.start()
        }
        // push the current hello to the LAN transport
        kotlin.runCatching { lan?.setHello(buildLanHello()) }
        lan?.start()
        // Wi-Fi Aware publishes this node's info
        wifiAware?.setMyInfo(buildAwareInfo())
        wifiAware?.start()
        bluetoothClassic?.startServer()
        logDiag("autom mesh ON (ble + hotspot + ${if (DeviceInfo.isHuawei) "no-p2p" else "p2p"} + rfcomm + lan + aware)")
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

    /** Periodic cleanup of stale peers and expired sent files. */
    private var maintenanceJob: Job? = null

    /**
     * Unlike the keepalive loop, this does not check for an existing job; the isRunning guard in
     * start() keeps a second loop from being launched. The first prune happens 30 s after start.
     */
    private fun startMaintenance() = scope.launch {
        while (isActive) {
            delay(30_000)
            pruneStalePeers()
            pruneSentFiles()
        }
    }.also { maintenanceJob = it }.let { Unit }

    /**
     * Every 2s, asks again for the missing chunks of incomplete incoming files,
     * up to 120 requests per file.
     */
    private var fileChunkReqJob: Job? = null
    private fun startFileChunkReqCheck() {
        if (fileChunkReqJob?.isActive == true) return
        fileChunkReqJob = scope.launch {
            while (isActive) {
                delay(2_000)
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
        if (r.reqCount >= 120) return
        val dueFirst = r.reqCount == 0 && (now - r.firstSeen) > 2_000
        val dueRetry = r.reqCount != 0 && (now - r.lastReqTime) > 2_000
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
                delay(5_000L)
                sendKeepalive()
            }
        }
    }

    companion object
}
