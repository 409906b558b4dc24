/*
 * Carries length-prefixed byte frames between devices over RFCOMM stream sockets, in two
 * directions at once. startServer opens a listening socket, and its accept thread adds each
 * incoming socket to clientSockets and starts a reader for it. connectTo opens a single outgoing
 * socket on its own thread and reads on that same thread. Both paths feed readLoop, which hands
 * each frame to onData and, when the link ends, removes the socket from the shared fields.
 * broadcast writes to every accepted socket plus the outgoing one, and stop shuts down the server
 * before the outgoing socket.
 */
package com.vellenix.android.mesh.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.vellenix.android.mesh.radio.RadioTransport
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * RFCOMM transport using an insecure SPP service, exchanging length-prefixed
 * frames over stream sockets.
 *
 * This stream requires a live RFCOMM channel per peer; [connectTo] opens one to
 * a given address and [startServer] accepts incoming ones. [isReady] is true
 * only when a channel exists.
 */
class BluetoothClassicTransport(context: Context) : RadioTransport {
    override val id: String = "bluetooth-classic"
    override val displayName: String = "蓝牙 (RFCOMM)"

    // Falls back to no adapter if getDefaultAdapter throws.
    private val adapter: BluetoothAdapter? = try {
        BluetoothAdapter.getDefaultAdapter()
    } catch (_: Throwable) {
        null
    }

    override var onData: ((ByteArray) -> Unit)? = null

    private var serverSocket: BluetoothServerSocket? = null
    private var acceptThread: Thread? = null
    /**
     * Accepted sockets, added by the accept thread and removed by readers; copy-on-write lets
     * broadcast iterate a snapshot while other threads change the list.
     */
    private val clientSockets = CopyOnWriteArrayList<BluetoothSocket>()
    /**
     * Set only after connect succeeds, and cleared by readLoop or stop.
     */
    private var clientSocket: BluetoothSocket? = null

    /** This device's Bluetooth address, or empty if unavailable. */
    val localAddress: String
        get() = try {
            adapter?.address.orEmpty()
        } catch (_: Throwable) {
            ""
        }

    // Stream-socket based.
    override val isReliable: Boolean = true

    // RFCOMM socket has no fixed per-send cap; use a generous bound.
    override val maxPacketSize: Int = MAX_FRAME_BYTES

    // A channel is "ready" once an accepted client exists or the outgoing socket is connected.
    override val isReady: Boolean
        get() = clientSockets.isNotEmpty() || (clientSocket?.isConnected == true)

    override fun start() = Unit

    /**
     * Listen for incoming RFCOMM connections (a peer connects to us).
     * Safe to call repeatedly.
     */
    fun startServer() {
        // Returns early while a server socket is held; after stopServer clears it, a new call
        // opens a fresh one.
        if (serverSocket != null) return
        val a = adapter ?: return
        try {
            val socket = a.listenUsingInsecureRfcommWithServiceRecord(
                "APIIN",
                UUID.fromString(APIIN_UUID),
            )
            serverSocket = socket
            Log.i(TAG, "RFCOMM server listening")
            val t = Thread {
                // Ends when stopServer clears the field or accept throws, such as after the server
                // socket is closed.
                while (serverSocket != null) {
                    val client = try {
                        socket.accept()
                    } catch (_: Exception) {
                        break // server closed
                    }
                    clientSockets.add(client)
                    Log.i(TAG, "RFCOMM client connected: ${client.remoteDevice.address}")
                    // Each client gets its own daemon reader, so accept can wait for the next peer
                    // right away.
                    val reader = Thread { readLoop(client) }
                    reader.isDaemon = true
                    reader.start()
                }
            }
            t.isDaemon = true
            t.start()
            acceptThread = t
        } catch (t: Throwable) {
            Log.e(TAG, "RFCOMM listen failed: ${t.message}", t)
        }
    }

    /**
     * Connect out to a peer's RFCOMM address. No-op if already have a channel
     * or the address is blank / equals our own.
     */
    fun connectTo(address: String) {
        // Only a connected outgoing socket stops a new attempt; accepted clients do not.
        if (clientSocket?.isConnected == true) return
        val a = adapter ?: return
        if (address.isBlank() || address == localAddress) return
        val t = Thread {
            try {
                val device = a.getRemoteDevice(address)
                val socket = device.createInsecureRfcommSocketToServiceRecord(
                    UUID.fromString(APIIN_UUID),
                )
                // Blocks until the link is up, hence the background thread, which then stays in
                // readLoop until the link drops.
                socket.connect()
                clientSocket = socket
                Log.i(TAG, "RFCOMM connected to $address")
                readLoop(socket)
            } catch (t: Throwable) {
                Log.i(TAG, "RFCOMM connect to $address failed: ${t.message}")
            }
        }
        t.isDaemon = true
        t.start()
    }

    /** Stop the server and close client sockets. */
    fun stopServer() {
        runCatching { acceptThread?.interrupt() }
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread = null
        // Closing each socket makes its reader's blocked read fail and end.
        clientSockets.forEach { runCatching { it.close() } }
        clientSockets.clear()
    }

    override fun broadcast(frame: ByteArray) {
        for (socket in clientSockets) {
            // Each write is wrapped on its own, so one failed socket doesn't skip the rest.
            runCatching { writeFrame(socket, frame) }
        }
        clientSocket?.let { runCatching { writeFrame(it, frame) } }
    }

    override fun stop() {
        stopServer()
        runCatching { clientSocket?.close() }
        clientSocket = null
    }

    private fun readLoop(socket: BluetoothSocket) {
        try {
            val input = DataInputStream(socket.inputStream)
            while (true) {
                // Frames arrive as a 4-byte big-endian length and then the payload; a 5-byte frame
                // comes as 00 00 00 05 followed by its 5 bytes.
                val len = input.readInt()
                // A length of zero or less, or over 2,097,152, ends the loop and closes the
                // socket, because the stream can't be resynced.
                if (len <= 0 || len > MAX_FRAME_BYTES) break
                val buf = ByteArray(len)
                input.readFully(buf)
                onData?.invoke(buf)
            }
        } catch (_: Exception) {
            // disconnected
        } finally {
            // Runs however the loop exits; the identity check clears clientSocket only if it still
            // holds this socket.
            clientSockets.remove(socket)
            if (clientSocket === socket) clientSocket = null
            runCatching { socket.close() }
        }
    }

    private fun writeFrame(socket: BluetoothSocket, frame: ByteArray) {
        // Length and payload are written back to back and then flushed, matching what readLoop
        // expects.
        val out = DataOutputStream(socket.outputStream)
        out.writeInt(frame.size)
        out.write(frame)
        out.flush()
    }

    private companion object {
        /**
         * The server record and the outgoing socket both use this UUID, so peers find each other
         * only when they share it.
         */
        const val APIIN_UUID = "6c7f0a1e-1f3a-4c5e-9d2b-3e4f5a6b7c8d"
        /**
         * Equal to maxPacketSize, so any frame within that size passes readLoop's length check.
         */
        const val MAX_FRAME_BYTES = 2 * 1024 * 1024
        const val TAG = "BtClassicTransport"
    }
}
