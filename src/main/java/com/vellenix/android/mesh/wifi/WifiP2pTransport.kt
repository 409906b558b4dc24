/*
 * Links nearby devices over WiFi Direct and carries length-prefixed byte frames between them as a
 * RadioTransport. start() registers a broadcast receiver, sets DNS-SD listeners, fetches this
 * device's P2P address, advertises a local service and starts discovery. A discovered service
 * reaches connectIfNeeded, where only the side with the lower address calls connect. When a group
 * forms, the connection-changed broadcast makes the group owner open a TCP server on a fixed port
 * and the client dial the owner. Each socket gets a readLoop that passes frames to onData, and
 * stop() or a group teardown closes the sockets.
 */
package com.vellenix.android.mesh.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Looper
import android.util.Log
import com.vellenix.android.mesh.radio.RadioTransport
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** WiFi Direct transport via DNS-SD discovery.
 *
 *  Each device advertises an "_apiin._tcp" DNS-SD service. When a peer is found,
 *  the device with the lower P2P address initiates the P2P connection. The group
 *  owner runs a TCP server and the client connects to it. Frames use a 4-byte
 *  big-endian length prefix.
 */
@Suppress("DEPRECATION")
class WifiP2pTransport(context: Context) : RadioTransport {
    override val id = "wifi-direct"
    override val displayName = "WiFi Direct"
    /**
     * Equals MAX_FRAME_BYTES (2,097,152 bytes), the largest length prefix that readLoop accepts
     * before dropping a connection.
     */
    override val maxPacketSize = MAX_FRAME_BYTES
    override val isReliable = true
    /**
     * Invoked from reader threads (accept-spawned or connectToServer's thread), not from the main
     * looper.
     */
    override var onData: ((ByteArray) -> Unit)? = null

    private val appContext = context.applicationContext
    private val p2pManager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
    /**
     * Non-null means started: start() returns early while it is set, and stop() clears it so
     * start() can run again.
     */
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null

    // Server socket (group owner listens here)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    /**
     * Sockets accepted by the server; the copy-on-write list lets broadcast iterate while reader
     * threads remove closed sockets.
     */
    private val clientSockets = CopyOnWriteArrayList<Socket>()

    // Client socket (connection to the group owner's server)
    private var clientSocket: Socket? = null

    /** This device's WiFi Direct P2P address, exposed so it can be shared out of band. */
    val myDeviceAddress: String
        get() = myAddress

    /** This device's P2P address.
     *  @Volatile: written by requestDeviceInfo callback, read by P2P callbacks. */
    @Volatile
    private var myAddress: String = ""

    /**
     * A listening server counts as ready even with zero connected clients.
     */
    override val isReady: Boolean get() = serverSocket != null || (clientSocket?.isConnected == true)

    override fun start() {
        if (channel != null) return
        // If initialize returns null, start() quits with channel still null, so a later start()
        // can retry; P2P callbacks run on the main looper.
        val ch = p2pManager.initialize(appContext, Looper.getMainLooper(), null) ?: return
        channel = ch

        val rx = P2pReceiver()
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // Four actions are registered, but P2pReceiver acts only on connection changes.
        appContext.registerReceiver(rx, filter)
        receiver = rx

        // Set up DNS-SD service discovery listeners
        p2pManager.setDnsSdResponseListeners(ch, serviceListener, txtRecordListener)

        // Get own device address
        p2pManager.requestDeviceInfo(ch) { info ->
            myAddress = info?.deviceAddress.orEmpty()
            // Until this callback runs, myAddress is empty and connectIfNeeded ignores every
            // discovered peer.
            Log.i(TAG, "P2P my address: $myAddress")
        }

        // Advertise our service
        val record = hashMapOf("app" to "apiin")
        val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(INSTANCE_NAME, SERVICE_TYPE, record)
        // Clears any local services on this channel first, so only this one record stays
        // advertised.
        p2pManager.clearLocalServices(ch, noopListener)
        p2pManager.addLocalService(ch, serviceInfo, noopListener)

        discover()
    }

    /**
     * The receiver is unregistered first so no later broadcast starts a server or client while the
     * sockets are being closed.
     */
    override fun stop() {
        runCatching { receiver?.let { appContext.unregisterReceiver(it) } }
        receiver = null
        runCatching { p2pManager.removeGroup(channel, noopListener) }
        stopServer()
        runCatching { clientSocket?.close() }
        clientSocket = null
        channel = null
    }

    /**
     * Send errors are swallowed per socket; a broken client stays in clientSockets until its
     * readLoop ends and removes it.
     */
    override fun broadcast(frame: ByteArray) {
        // Server mode: send to all connected clients
        for (socket in clientSockets) {
            runCatching { writeFrame(socket, frame) }
        }
        // Client mode: send to server
        clientSocket?.let { runCatching { writeFrame(it, frame) } }
    }

    private fun discover() {
        val ch = channel ?: return
        val request = WifiP2pDnsSdServiceRequest.newInstance()
        p2pManager.addServiceRequest(ch, request, noopListener)
        p2pManager.discoverServices(ch, noopListener)
    }

    private fun connectIfNeeded(device: WifiP2pDevice) {
        if (clientSocket?.isConnected == true) return // already connected
        if (myAddress.isEmpty()) return
        // Lower MAC initiates to avoid collision
        if (myAddress >= device.deviceAddress) return
        connectToAddress(device.deviceAddress)
    }

    /** Initiate a connection to the given WiFi Direct MAC address.
     *  Used by DNS-SD peer discovery and by out-of-band hints. */
    fun connectToAddress(deviceAddress: String) {
        // Unlike connectIfNeeded, this public entry skips the lower-address rule, so both sides
        // may call connect when hints arrive.
        if (clientSocket?.isConnected == true) return
        if (deviceAddress.isBlank() || deviceAddress == myAddress) return
        val ch = channel ?: return

        val config = WifiP2pConfig().apply {
            this.deviceAddress = deviceAddress
            // Prefer to be client, let the peer be group owner
            groupOwnerIntent = 0
        }
        Log.i(TAG, "P2P OOB connecting to $deviceAddress")
        p2pManager.connect(ch, config, noopListener)
    }

    /** Group owner: start TCP server on the group's own address and wait for connections. */
    private fun startServer(bindAddress: InetAddress?) {
        if (serverSocket != null) return
        runCatching {
            // Binds the fixed P2P_PORT on the P2P group address only, so other networks the device
            // is on cannot reach it; if binding fails, runCatching swallows it and serverSocket
            // stays null, so the next group-formed broadcast tries again.
            val ss = ServerSocket(P2P_PORT, 0, bindAddress)
            serverSocket = ss
            Log.i(TAG, "P2P server listening on ${ss.localPort}")
            acceptThread = Thread {
                // Ends once stopServer nulls serverSocket or closes ss, which makes accept throw
                // and break the loop.
                while (serverSocket != null) {
                    val client = try { ss.accept() } catch (_: Exception) { break }
                    client.tcpNoDelay = true
                    clientSockets.add(client)
                    // Each accepted client gets its own reader thread, which removes the socket
                    // from clientSockets when it ends.
                    Thread { readLoop(client) }.start()
                }
            }.apply { isDaemon = true; start() }
        }
    }

    /** Client: connect to the group owner's server. */
    private fun connectToServer(host: String) {
        if (clientSocket?.isConnected == true) return
        // Up to five attempts with a short pause between them.
        Thread {
            // A refused attempt and a connection that later closes both lead to a 600 ms pause and
            // another try; after five rounds (about 3 s of pauses) the thread ends.
            repeat(5) {
                if (clientSocket?.isConnected == true) return@Thread
                runCatching {
                    val socket = Socket(host, P2P_PORT)
                    socket.tcpNoDelay = true
                    // Set before readLoop blocks so isReady and broadcast see the connection;
                    // readLoop clears it again when the socket ends.
                    clientSocket = socket
                    readLoop(socket) // blocks until socket closes
                }
                if (clientSocket?.isConnected == true) return@Thread
                try { Thread.sleep(600) } catch (_: InterruptedException) { return@Thread }
            }
        }.apply { isDaemon = true; start() }
    }

    private fun readLoop(socket: Socket) {
        try {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                // Reads a 4-byte big-endian length, e.g. 00 00 01 2C for a 300-byte frame.
                val length = input.readInt()
                // A zero, negative or oversized length ends the connection, since the stream
                // cannot be resynchronised after a bad prefix.
                if (length <= 0 || length > MAX_FRAME_BYTES) break
                val bytes = ByteArray(length)
                input.readFully(bytes)
                onData?.invoke(bytes)
            }
        } catch (_: Exception) {
        } finally {
            // Clears only this socket: the identity check keeps a newer clientSocket from being
            // nulled by an older reader.
            clientSockets.remove(socket)
            if (clientSocket === socket) clientSocket = null
            runCatching { socket.close() }
        }
    }

    private fun writeFrame(socket: Socket, frame: ByteArray) {
        // Unbuffered wrapper, so the prefix and payload go straight to the socket stream; a new
        // wrapper per call holds no state between frames.
        val output = DataOutputStream(socket.getOutputStream())
        output.writeInt(frame.size)
        output.write(frame)
        output.flush()
    }

    /**
     * Closing serverSocket unblocks accept so the accept thread exits; closing each client makes
     * its readLoop finish.
     */
    private fun stopServer() {
        runCatching { acceptThread?.interrupt() }
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread = null
        for (s in clientSockets) runCatching { s.close() }
        clientSockets.clear()
    }

    private val txtRecordListener = WifiP2pManager.DnsSdTxtRecordListener { _, _, _ ->
        // TXT records are not used; only service discovery matters.
    }

    /**
     * Runs on the main looper for each service response; a null device is only logged.
     */
    private val serviceListener = WifiP2pManager.DnsSdServiceResponseListener { instance, _, device ->
        Log.i(TAG, "P2P service found: $instance from ${device?.deviceAddress}")
        if (device != null) connectIfNeeded(device)
    }

    private inner class P2pReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    // Asynchronous: the group role is known only in this callback, and a result
                    // without a formed group tears down both the server and the client roles.
                    p2pManager.requestConnectionInfo(channel) { info ->
                        if (info.groupFormed) {
                            if (info.isGroupOwner) {
                                Log.i(TAG, "P2P I am group owner")
                                startServer(info.groupOwnerAddress)
                            } else {
                                val groupOwnerAddress = info.groupOwnerAddress?.hostAddress
                                Log.i(TAG, "P2P I am client -> $groupOwnerAddress")
                                if (groupOwnerAddress != null) connectToServer(groupOwnerAddress)
                            }
                        } else {
                            // Disconnected — clean up
                            stopServer()
                            runCatching { clientSocket?.close() }
                            clientSocket = null
                        }
                    }
                }
                // Peer discovery is handled by serviceListener (DNS-SD).
            }
        }
    }

    /**
     * Shared by every P2P action here; success and failure codes are ignored.
     */
    private val noopListener = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {}
        override fun onFailure(reason: Int) {}
    }

    private companion object {
        const val TAG = "WifiP2pTransport"
        const val INSTANCE_NAME = "apiin"
        /**
         * The service type every device advertises; all instances also share INSTANCE_NAME, so
         * discovered peers are told apart only by device address.
         */
        const val SERVICE_TYPE = "_apiin._tcp"
        const val P2P_PORT = 8088
        const val MAX_FRAME_BYTES = 2 * 1024 * 1024
    }
}
