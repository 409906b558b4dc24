package com.vellenix.android.mesh.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.util.Log
import com.vellenix.android.mesh.radio.RadioTransport
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class WifiHotspotTransport(context: Context) : RadioTransport {

    override val id: String = "wifi-hotspot"
    override val displayName: String = ""
    override val maxPacketSize: Int = MAX_FRAME_BYTES
    override val isReliable: Boolean = true

    private val appContext: Context = context.applicationContext
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var reservation: LocalOnlyHotspotReservation? = null
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var clientSocket: Socket? = null

    private val clientSockets = CopyOnWriteArrayList<Socket>()

    @Volatile
    var localHotspotInfo: JSONObject? = null
        private set

    override var onData: ((ByteArray) -> Unit)? = null

    /** 热点服务启动后调用，携带 ssid/pass/port */
    var onHotspotReady: ((JSONObject) -> Unit)? = null

    override val isReady: Boolean get() =
        (serverSocket != null && clientSockets.isNotEmpty()) ||
            (clientSocket?.isConnected == true)

    override fun start() {
        if (serverSocket != null) return
        runCatching {
            @Suppress("DEPRECATION")
            wifiManager.startLocalOnlyHotspot(
                object : LocalOnlyHotspotCallback() {
                    override fun onStarted(r: LocalOnlyHotspotReservation) {
                        reservation = r
                        val config = r.wifiConfiguration
                        val ssid = config?.SSID?.trim('"').orEmpty()
                        if (ssid.isEmpty()) {
                            Log.w(TAG, "onStarted: empty ssid, stop hotspot")
                            return
                        }
                        val pass = config?.preSharedKey ?: ""
                        Log.i(TAG, "onStarted ssid=$ssid")
                        startServer(ssid, pass)
                    }

                    override fun onStopped() {
                        Log.i(TAG, "hotspot onStopped")
                    }

                    override fun onFailed(reason: Int) {
                        Log.w(TAG, "hotspot onFailed reason=$reason")
                    }
                },
                null,
            )
        }
    }

    override fun stop() {
        stopServer()
        runCatching { clientSocket?.close() }
        clientSocket = null
    }

    fun stopServer() {
        runCatching { acceptThread?.interrupt() }
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread = null
        clientSockets.forEach { s -> runCatching { s.close() } }
        clientSockets.clear()
        runCatching { reservation?.close() }
        reservation = null
        localHotspotInfo = null
    }

    override fun broadcast(frame: ByteArray) {
        clientSockets.forEach { s -> runCatching { writeFrame(s, frame) } }
        clientSocket?.let { runCatching { writeFrame(it, frame) } }
    }

    /** 连接指定热点，并通过网关地址建立 TCP 连接 */
    fun connectToHotspot(ssid: String, pass: String, port: Int) {
        if (clientSocket?.isConnected == true) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val suggestion = WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(pass)
                    .build()
                val status = wifiManager.addNetworkSuggestions(listOf(suggestion))
                Log.i(TAG, "connectToHotspot suggestion status=$status")
            }
        } else {
            @Suppress("DEPRECATION")
            runCatching {
                val conf = WifiConfiguration().apply {
                    SSID = "\"$ssid\""
                    preSharedKey = "\"$pass\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                }
                val netId = wifiManager.addNetwork(conf)
                if (netId >= 0) {
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(netId, true)
                    wifiManager.reconnect()
                }
            }
        }

        Thread {
            val gateway = waitForGateway(ssid) ?: return@Thread
            runCatching {
                val s = Socket(gateway, port)
                s.tcpNoDelay = true
                clientSocket = s
                readLoop(s)
            }
        }.start()
    }

    private fun startServer(ssid: String, pass: String) {
        runCatching {
            val server = ServerSocket(0)
            serverSocket = server
            val info = JSONObject().apply {
                put("ssid", ssid)
                put("pass", pass)
                put("port", server.localPort)
            }
            localHotspotInfo = info
            onHotspotReady?.invoke(info)

            val thread = Thread {
                while (serverSocket != null) {
                    val socket = try {
                        server.accept()
                    } catch (_: Exception) {
                        break
                    }
                    socket.tcpNoDelay = true
                    clientSockets.add(socket)
                    // 连接断开时从列表移除
                    Thread {
                        try {
                            readLoop(socket)
                        } finally {
                            clientSockets.remove(socket)
                        }
                    }.start()
                }
            }
            thread.start()
            acceptThread = thread
        }
    }

    private fun readLoop(socket: Socket) {
        try {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val len = input.readInt()
                if (len <= 0 || len > MAX_FRAME_BYTES) break
                val packet = ByteArray(len)
                input.readFully(packet)
                onData?.invoke(packet)
            }
        } catch (_: Exception) {
            // socket closed
        } finally {
            clientSockets.remove(socket)
            if (clientSocket === socket) clientSocket = null
            runCatching { socket.close() }
        }
    }

    private fun writeFrame(socket: Socket, packet: ByteArray) {
        val output = DataOutputStream(socket.getOutputStream())
        output.writeInt(packet.size)
        output.write(packet)
        output.flush()
    }

    /** Waits until the device is on [ssid] itself, then returns that network's gateway. */
    private fun waitForGateway(ssid: String): String? {
        repeat(30) {
            val dhcp = wifiManager.dhcpInfo
            if (dhcp != null && dhcp.gateway != 0) {
                val connectionInfo = wifiManager.connectionInfo
                if (connectionInfo?.networkId != -1 && connectionInfo?.ssid?.trim('"') == ssid) {
                    return intToIp(dhcp.gateway)
                }
            }
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                return null
            }
        }
        return null
    }

    private fun intToIp(ip: Int): String =
        InetAddress.getByAddress(
            byteArrayOf(
                (ip and 0xFF).toByte(),
                (ip shr 8 and 0xFF).toByte(),
                (ip shr 16 and 0xFF).toByte(),
                (ip shr 24 and 0xFF).toByte(),
            ),
        ).hostAddress ?: ""

    private companion object {
        const val TAG = "WifiHotspotTransport"
        const val MAX_FRAME_BYTES = 2 * 1024 * 1024
    }
}
