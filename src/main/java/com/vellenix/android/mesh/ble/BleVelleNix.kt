/*
 * The BLE mesh link. Each device runs a GATT server (one write characteristic, one notify
 * characteristic) and advertises SERVICE_UUID with the first bytes of its node id as service data,
 * while it scans for the same service and connects out as a GATT client (see
 * BleVelleNixClientCallback). Messages are cut into chunks of the link's payload size, each chunk
 * prefixed by a flags byte (first/last) and a message id, and reassembled per address and id.
 * Outgoing writes are serialized per address under sendLock; a peer that only reached us through
 * our server is sent to by notifications instead. Without a Bluetooth adapter, or with Bluetooth
 * off or not permitted, start only reports the link as not available.
 */
package com.vellenix.android.mesh.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * BLE 双角色链路 (GATT server + client)。地址 (MAC 字符串) 即 endpointId。
 */
@SuppressLint("MissingPermission")
class BleVelleNix(context: Context) {

    private val appContext: Context = context.applicationContext ?: context
    private val manager: BluetoothManager? =
        runCatching { appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager }.getOrNull()
    private val adapter: BluetoothAdapter? = runCatching { manager?.adapter }.getOrNull()

    internal val mainHandler = Handler(Looper.getMainLooper())

    var onPeerConnected: ((String) -> Unit)? = null
    var onPeerDisconnected: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onDiag: ((String) -> Unit)? = null
    /**
     * Called per scan result with (address, advertised node id prefix, rssi). A true result means
     * the node is already known, so no second link is opened to it.
     */
    var onPeerFound: ((String, String, Int) -> Boolean)? = null
    private var onMessage: ((String, ByteArray) -> Unit)? = null

    // Per-address link state, shared with BleVelleNixClientCallback.
    internal val connecting: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val connectedAddrs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val outgoingGatts = ConcurrentHashMap<String, BluetoothGatt>()
    internal val incomingDevices = ConcurrentHashMap<String, BluetoothDevice>()
    internal val connectBackoff = ConcurrentHashMap<String, Long>()
    internal val payloadSizes = ConcurrentHashMap<String, Int>()
    internal val serviceDiscoveryRetries = ConcurrentHashMap<String, Int>()
    private val subscribed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val peerPriority = ConcurrentHashMap<String, Int>()

    internal val sendLock = Any()
    internal val currentSends = HashMap<String, SendState>()
    internal val sendQueues = HashMap<String, ArrayDeque<ByteArray>>()
    private val notifyQueues = HashMap<String, ArrayDeque<ByteArray>>()
    private val reassembly = ConcurrentHashMap<String, ByteArrayOutputStream>()
    private var nextMessageId = 0

    private var myNodeId: String = ""
    private var gattServer: BluetoothGattServer? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    @Volatile private var scanning = false
    @Volatile private var running = false

    /** Addresses with a live link in either direction. */
    val connectedAddresses: List<String> get() = connectedAddrs.toList()

    fun isConnected(addr: String): Boolean = connectedAddrs.contains(addr)

    /** True when data can reach [addr]: our write path is up, or it subscribed to our notify. */
    fun isSubscribed(addr: String): Boolean = outgoingGatts.containsKey(addr) || subscribed.contains(addr)

    fun setOnMessage(handler: (String, ByteArray) -> Unit) { onMessage = handler }

    fun setMyNodeId(id: String) { myNodeId = id }

    /** Priority 80 and above asks for a high-priority connection, below that a balanced one. */
    fun setPeerPriority(addr: String, priority: Int) {
        peerPriority[addr] = priority
        val gatt = outgoingGatts[addr] ?: return
        runCatching {
            gatt.requestConnectionPriority(
                if (priority >= 80) BluetoothGatt.CONNECTION_PRIORITY_HIGH
                else BluetoothGatt.CONNECTION_PRIORITY_BALANCED
            )
        }
    }

    fun start() {
        val a = adapter
        if (a == null || !runCatching { a.isEnabled }.getOrDefault(false)) {
            onDiag?.invoke("ble not available")
            return
        }
        if (running) return
        running = true
        try {
            openServer()
            startAdvertising(a)
            startScanning(a)
        } catch (t: Throwable) {
            // Missing permissions surface here as SecurityException.
            Log.w(TAG, "BLE start failed: ${t.message}")
            onError?.invoke("BLE: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun stop() {
        if (!running) return
        running = false
        val a = adapter
        runCatching { a?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
        runCatching { a?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        outgoingGatts.values.forEach { g -> runCatching { g.disconnect(); g.close() } }
        outgoingGatts.clear()
        runCatching { gattServer?.close() }
        gattServer = null
        notifyChar = null
        connecting.clear(); connectedAddrs.clear(); incomingDevices.clear(); subscribed.clear()
        payloadSizes.clear(); serviceDiscoveryRetries.clear(); reassembly.clear()
        synchronized(sendLock) { currentSends.clear(); sendQueues.clear(); notifyQueues.clear() }
    }

    fun disconnect(addr: String) {
        outgoingGatts[addr]?.let { runCatching { it.disconnect() } }
        incomingDevices[addr]?.let { d -> runCatching { gattServer?.cancelConnection(d) } }
    }

    /** Sends [data] to [addr]; false when no path to it is up. */
    fun send(addr: String, data: ByteArray): Boolean = enqueue(addr, data)

    /** Sends [data] chunk by chunk, each write acknowledged before the next. */
    fun sendReliable(addr: String, data: ByteArray): Boolean = enqueue(addr, data)

    /** Queues [data] behind any send in progress to [addr]. */
    fun sendReliableQueued(addr: String, data: ByteArray) {
        enqueue(addr, data)
    }

    /** Sends on both the write path and the notify path, so a ping probes each direction. */
    fun sendPingBoth(addr: String, data: ByteArray) {
        if (outgoingGatts.containsKey(addr)) enqueueWrite(addr, data)
        if (subscribed.contains(addr)) enqueueNotify(addr, data)
    }

    private fun enqueue(addr: String, data: ByteArray): Boolean = when {
        outgoingGatts.containsKey(addr) -> { enqueueWrite(addr, data); true }
        subscribed.contains(addr) -> { enqueueNotify(addr, data); true }
        else -> false
    }

    private fun enqueueWrite(addr: String, data: ByteArray) {
        synchronized(sendLock) {
            sendQueues.getOrPut(addr) { ArrayDeque() }.add(data)
            if (currentSends[addr] == null) startNextLocked(addr)
        }
    }

    private fun startNextLocked(addr: String) {
        val next = sendQueues[addr]?.poll()
        if (next == null) {
            currentSends.remove(addr)
            return
        }
        val state = SendState(nextMessageId++ and 0xff, next, payloadSizes[addr] ?: 20)
        currentSends[addr] = state
        writeChunkLocked(addr)
    }

    /** Writes the current chunk for [addr], or starts the next queued message once all are sent. */
    @Suppress("DEPRECATION")
    internal fun writeChunkLocked(addr: String) {
        val state = currentSends[addr] ?: return
        if (state.index >= state.chunks.size) {
            startNextLocked(addr)
            return
        }
        val gatt = outgoingGatts[addr]
        val ch = gatt?.getService(SERVICE_UUID)?.getCharacteristic(CHAR_WRITE_UUID)
        if (gatt == null || ch == null) {
            currentSends.remove(addr); sendQueues.remove(addr)
            return
        }
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ch.value = state.chunks[state.index]
        val ok = runCatching { gatt.writeCharacteristic(ch) }.getOrDefault(false)
        if (!ok) {
            // The stack is busy; try the same chunk again shortly.
            mainHandler.postDelayed({
                synchronized(sendLock) { if (currentSends[addr] === state) writeChunkLocked(addr) }
            }, 60L)
        }
    }

    private fun enqueueNotify(addr: String, data: ByteArray) {
        synchronized(sendLock) {
            val q = notifyQueues.getOrPut(addr) { ArrayDeque() }
            val idle = q.isEmpty()
            chunk(nextMessageId++ and 0xff, data, payloadSizes[addr] ?: 20).forEach { q.add(it) }
            if (idle) notifyNextLocked(addr)
        }
    }

    @Suppress("DEPRECATION")
    private fun notifyNextLocked(addr: String) {
        val q = notifyQueues[addr] ?: return
        val chunk = q.peek() ?: return
        val server = gattServer
        val ch = notifyChar
        val device = incomingDevices[addr]
        if (server == null || ch == null || device == null) {
            notifyQueues.remove(addr)
            return
        }
        ch.value = chunk
        val ok = runCatching { server.notifyCharacteristicChanged(device, ch, false) }.getOrDefault(false)
        if (!ok) notifyQueues.remove(addr)
    }

    /** Feeds one received chunk into the message being rebuilt for [addr]. */
    internal fun handleIncomingChunk(addr: String, chunk: ByteArray) {
        if (chunk.size < CHUNK_HEADER) return
        val flags = chunk[0].toInt()
        val key = addr + "#" + (chunk[1].toInt() and 0xff)
        if (flags and FLAG_FIRST != 0) reassembly[key] = ByteArrayOutputStream()
        val buf = reassembly[key] ?: return
        buf.write(chunk, CHUNK_HEADER, chunk.size - CHUNK_HEADER)
        if (flags and FLAG_LAST != 0) {
            reassembly.remove(key)
            onMessage?.invoke(addr, buf.toByteArray())
        }
    }

    internal fun safeAddress(device: BluetoothDevice?): String? = runCatching { device?.address }.getOrNull()

    /** Turns on notifications from the peer's notify characteristic. */
    internal fun subscribeNotify(gatt: BluetoothGatt) {
        val ch = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_NOTIFY_UUID) ?: return
        runCatching {
            gatt.setCharacteristicNotification(ch, true)
            val cccd = ch.getDescriptor(CCCD_UUID) ?: return
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(cccd)
        }
        val addr = safeAddress(gatt.device) ?: return
        peerPriority[addr]?.let { setPeerPriority(addr, it) }
        onPeerConnected?.invoke(addr)
    }

    /** Opens a client connection to [device] unless one exists, is pending or is backing off. */
    internal fun connect(device: BluetoothDevice) {
        val addr = safeAddress(device) ?: return
        if (!running || outgoingGatts.containsKey(addr) || !connecting.add(addr)) return
        if ((connectBackoff[addr] ?: 0L) > System.currentTimeMillis()) {
            connecting.remove(addr)
            return
        }
        // Scanning pauses during connection set-up; resumeScanningIfActive restarts it.
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
        val gatt = runCatching {
            device.connectGatt(appContext, false, BleVelleNixClientCallback(this), BluetoothDevice.TRANSPORT_LE)
        }.getOrNull()
        if (gatt == null) {
            connecting.remove(addr)
            resumeScanningIfActive()
        }
    }

    /** Scanning pauses while a connection is being set up; this restarts it afterwards. */
    internal fun resumeScanningIfActive() {
        if (!running || scanning || connecting.isNotEmpty()) return
        adapter?.let { runCatching { startScanning(it) } }
    }

    private fun openServer() {
        val server = manager?.openGattServer(appContext, serverCallback) ?: return
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            CHAR_WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            CHAR_NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        notify.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            )
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        server.addService(service)
        gattServer = server
        notifyChar = notify
    }

    private fun startAdvertising(a: BluetoothAdapter) {
        val advertiser = a.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        // A 128-bit service data entry leaves room for 8 bytes of the node id.
        val response = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(SERVICE_UUID), myNodeId.toByteArray(Charsets.UTF_8).take(8).toByteArray())
            .build()
        advertiser.startAdvertising(settings, data, response, advertiseCallback)
    }

    private fun startScanning(a: BluetoothAdapter) {
        val scanner = a.bluetoothLeScanner ?: return
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val addr = safeAddress(device) ?: return
            if (connectedAddrs.contains(addr) || connecting.contains(addr)) return
            val nodeId = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))
                ?.toString(Charsets.UTF_8).orEmpty()
            if (onPeerFound?.invoke(addr, nodeId, result.rssi) == true) return
            connect(device)
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            onDiag?.invoke("scan-fail $errorCode")
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            onDiag?.invoke("adv-fail $errorCode")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            val addr = safeAddress(device) ?: return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onDiag?.invoke("in-conn $addr s=$status")
                incomingDevices[addr] = device
                connectedAddrs.add(addr)
                // Connect back, so both directions have a write path.
                mainHandler.post { connect(device) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDiag?.invoke("in-disc $addr s=$status")
                incomingDevices.remove(addr)
                subscribed.remove(addr)
                synchronized(sendLock) { notifyQueues.remove(addr) }
                if (!outgoingGatts.containsKey(addr)) {
                    connectedAddrs.remove(addr)
                    onPeerDisconnected?.invoke(addr)
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            val addr = safeAddress(device) ?: return
            if (responseNeeded) {
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            }
            if (characteristic.uuid == CHAR_WRITE_UUID && value != null) handleIncomingChunk(addr, value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            val addr = safeAddress(device) ?: return
            if (descriptor.uuid == CCCD_UUID) {
                if (value != null && value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    subscribed.add(addr)
                } else {
                    subscribed.remove(addr)
                }
            }
            if (responseNeeded) {
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            val addr = safeAddress(device) ?: return
            if (mtu > 23) payloadSizes[addr] = mtu - 3
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val addr = safeAddress(device) ?: return
            synchronized(sendLock) {
                val q = notifyQueues[addr] ?: return
                q.poll()
                if (q.isEmpty()) notifyQueues.remove(addr) else notifyNextLocked(addr)
            }
        }
    }

    /** One outgoing message cut into chunks; [index] is the next chunk to write. */
    internal class SendState(private val messageId: Int, private val data: ByteArray, payloadSize: Int) {
        var index = 0
        var chunks: List<ByteArray> = chunk(messageId, data, payloadSize)
            private set

        /** Re-cuts the whole message for a smaller payload size and starts it over. */
        fun rechunk(payloadSize: Int) {
            chunks = chunk(messageId, data, payloadSize)
            index = 0
        }
    }

    companion object {
        private const val TAG = "BleVelleNix"
        val SERVICE_UUID: UUID = UUID.fromString("7d2a0001-6c3e-4b8f-9a51-2f4c8e1b0a77")
        val CHAR_WRITE_UUID: UUID = UUID.fromString("7d2a0002-6c3e-4b8f-9a51-2f4c8e1b0a77")
        val CHAR_NOTIFY_UUID: UUID = UUID.fromString("7d2a0003-6c3e-4b8f-9a51-2f4c8e1b0a77")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val CHUNK_HEADER = 2
        private const val FLAG_FIRST = 0x01
        private const val FLAG_LAST = 0x02

        /** Chunk = [flags][message id][payload]; an empty message still yields one chunk. */
        internal fun chunk(messageId: Int, data: ByteArray, payloadSize: Int): List<ByteArray> {
            val step = maxOf(1, payloadSize - CHUNK_HEADER)
            val out = ArrayList<ByteArray>()
            var off = 0
            do {
                val len = minOf(step, data.size - off)
                var flags = 0
                if (off == 0) flags = flags or FLAG_FIRST
                if (off + len >= data.size) flags = flags or FLAG_LAST
                val c = ByteArray(CHUNK_HEADER + len)
                c[0] = flags.toByte()
                c[1] = messageId.toByte()
                System.arraycopy(data, off, c, CHUNK_HEADER, len)
                out.add(c)
                off += len
            } while (off < data.size)
            return out
        }
    }
}
