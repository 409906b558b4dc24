package com.vellenix.android.mesh.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import com.vellenix.android.mesh.radio.RadioTransport
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 同局域网 UDP 传输：多播（端口 8089）+ 独立单播 socket（端口 8090）。
 *
 * 1. 启动时拿 Wi-Fi 多播锁；
 * 2. 有 Wi-Fi STA 接口时在该接口上加入多播组；
 * 3. 出站多播每次都设 Wi-Fi STA 接口；
 * 4. 单播 socket 绑定 localIp()（取不到则绑定任意地址）；
 * 5. broadcast 优先单播到已知目标，无目标或无单播 socket 时回退多播。
 *
 * 收到的 datagram 先入 recvQueue，再由 recvWorkers 交给 onData。
 */
class LanTransport(context: Context) : RadioTransport {

    override val id: String = ""
    override val displayName: String = ""

    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var socket: MulticastSocket? = null
    private var recvThread: Thread? = null
    private var announceThread: Thread? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private val running = AtomicBoolean(false)

    @Volatile
    private var helloFrame: ByteArray? = null

    // 单播（点对点）端点 —— 与多播共用同一个 recvLoop（都经由 recvQueue）。
    private var unicastSocket: DatagramSocket? = null
    private var unicastRecvThread: Thread? = null
    // broadcast() 的单播目标集合：每条目为裸 IP。
    private val unicastTargets = ConcurrentHashMap.newKeySet<String>()

    override var onData: ((ByteArray) -> Unit)? = null

    // 接收队列：recvLoop 只做 receive + enqueue，由 recvWorkers 调用 onData
    private val recvQueue = ArrayBlockingQueue<ByteArray>(2048)
    private val recvWorkers = Array(2) {
        newRecvWorker()
    }

    override val isReady: Boolean
        get() = socket != null && wifiStaConnected()

    /**
     * WiFi STA 是否已连接。
     *
     * 先看 `connectionInfo`（networkId != -1 且有 IP）；否则用 ConnectivityManager
     * 判断当前活动网络是否为 Wi-Fi。
     */
    private fun wifiStaConnected(): Boolean {
        val info = wifiManager.connectionInfo
        if (info != null && info.networkId != -1 && info.ipAddress != 0) return true
        return runCatching {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(net) ?: return@runCatching false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }.getOrDefault(false)
    }

    fun setHello(frame: ByteArray) { helloFrame = frame }

    /**
     * 当前手机接入的局域网 IPv4 地址，找不到返回 null。
     *
     * 优先级：① WifiManager.connectionInfo.ipAddress；② 接口 `wlan0`；
     * ③ 名称以 "wlan" 开头的接口；④ 任意非回环 + isUp 接口上的私网 IPv4。
     */
    @Throws(SocketException::class)
    fun localIp(): String? {
        val wifiInfo = wifiManager.connectionInfo
        val ipInt = wifiInfo?.ipAddress ?: 0
        if (ipInt != 0) {
            runCatching {
                val addr = InetAddress.getByAddress(byteArrayOf())
                val s = addr.hostAddress
                if (isPrivateLanIp(s)) return s
            }
        }
        val ifaces = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
        }.getOrNull().orEmpty().filter { it.isUp && !it.isLoopback }

        // 1) 优先 wlan0
        ifaces.firstOrNull { it.name == "wlan0" }?.let { iface ->
            ipv4Address(iface)?.let { return it }
        }

        // 2) 其他 wlan* 接口
        ifaces.firstOrNull { it.name.startsWith("wlan") && !it.name.contains("") && !it.name.contains("") }?.let { iface ->
            ipv4Address(iface)?.let { return it }
        }

        // 3) 兜底：任何带私网 IPv4 的接口
        ifaces.firstOrNull { ipv4Address(it) != null }?.let { iface ->
            ipv4Address(iface)?.let { return it }
        }

        Log.w(TAG, "localIp: no private IPv4 on any interface (connectionInfo.ipAddress=$ipInt)")
        return null
    }

    private fun ipv4Address(iface: NetworkInterface): String? =
        runCatching {
            iface.inetAddresses.toList()
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress }
                .firstOrNull { isPrivateLanIp(it) }
        }.getOrNull()

    /** 按前缀判断局域网 IPv4；172. 段要求第二段在 16..31。 */
    private fun isPrivateLanIp(ip: String): Boolean {
        if (ip.startsWith("") || ip.startsWith("10.")) return true
        if (ip.startsWith("172.")) {
            val second = ip.substringAfter(".").substringBefore(".").toIntOrNull() ?: return false
            return second in 16..31
        }
        return false
    }

    /**
     * 替换单播目标 IP 列表（每条目为裸 IP），供 [broadcast] 逐个单播发送。
     */
    fun setUnicastTargets(ips: Collection<String>) {
        unicastTargets.clear()
        unicastTargets.addAll(ips)
        Log.i(TAG, "LAN unicast targets (${ips.size}): ${ips.joinToString(",")}")
    }

    override fun start() {
        if (socket != null) return
        runCatching {
            // 拿 Wi-Fi 多播锁
            multicastLock = wifiManager.createMulticastLock("apiin-lan").apply {
                setReferenceCounted(false)
                acquire()
            }
            val s = MulticastSocket(LAN_PORT)
            // 有 Wi-Fi STA 接口时在该接口上加入多播组
            val wlanIface = wifiStaInterface()
            if (wlanIface != null) {
                s.networkInterface = wlanIface
                s.joinGroup(InetSocketAddress(InetAddress.getByName(LAN_GROUP), LAN_PORT), wlanIface)
            } else {
                // 否则在默认接口上加入
                s.joinGroup(InetAddress.getByName(LAN_GROUP))
            }
            s.soTimeout = 500
            // 较大接收缓冲，设置失败则忽略
            runCatching { s.receiveBufferSize = SOCKET_RCV_BUF }
            socket = s
            running.set(true)
            // A worker that ended after stop() cannot be started again, so it is replaced first.
            recvWorkers.forEachIndexed { i, w ->
                if (w.state == Thread.State.TERMINATED) recvWorkers[i] = newRecvWorker()
            }
            recvWorkers.forEach { if (!it.isAlive) it.start() }
            recvThread = Thread { recvLoop(socket) }.also { it.isDaemon = true; it.start() }
            announceThread = Thread { announceLoop() }.also { it.isDaemon = true; it.start() }
            // 单播端点绑定手机局域网 IP（取不到则绑定任意地址），启用 SO_REUSEADDR。
            runCatching {
                val ip = localIp()
                val bindAddr = ip?.let { InetAddress.getByName(it) }
                unicastSocket = DatagramSocket(null as SocketAddress?).apply {
                    reuseAddress = true
                    if (bindAddr != null) bind(InetSocketAddress(bindAddr, LAN_UNICAST_PORT))
                    else bind(InetSocketAddress(LAN_UNICAST_PORT))
                    soTimeout = 500
                    runCatching { receiveBufferSize = SOCKET_RCV_BUF }
                }
                unicastRecvThread = Thread { recvLoop(unicastSocket) }.also {
                    it.isDaemon = true; it.start()
                }
                Log.i(TAG, "LAN unicast ready ${bindAddr?.hostAddress ?: "0.0.0.0"}:$LAN_UNICAST_PORT")
            }.onFailure {
                // 单播端点失败非致命：broadcast 回退多播
                Log.w(TAG, "LAN unicast unavailable (fallback multicast): ${it.message}")
                unicastSocket = null
            }
            Log.i(TAG, "LAN multicast joined 239.255.42.99:8089")
        }.onFailure { e ->
            Log.e(TAG, "LAN start failed: ${e.message}", e)
        }
    }

    override fun stop() {
        running.set(false)
        runCatching { socket?.leaveGroup(InetAddress.getByName(LAN_GROUP)) }
        runCatching { socket?.close() }
        runCatching { unicastSocket?.close() }
        socket = null
        unicastSocket = null
        recvThread = null
        unicastRecvThread = null
        announceThread = null
        runCatching { multicastLock?.release() }
        multicastLock = null
        helloFrame = null
        unicastTargets.clear()
    }

    /**
     * 发送 frame —— 优先**单播**到当前单播目标，无目标或无单播 socket 时回退多播。
     */
    override fun broadcast(frame: ByteArray) {
        if (frame.size > MAX_FRAME_BYTES) return
        val targets = unicastTargets.toList()
        val u = unicastSocket
        if (targets.isNotEmpty() && u != null) {
            for (ip in targets) sendUnicast(ip, frame)
        } else {
            send(frame)   // 回退多播
        }
    }

    private fun sendUnicast(ip: String, frame: ByteArray) {
        val u = unicastSocket ?: return
        runCatching {
            u.send(DatagramPacket(frame, frame.size, InetAddress.getByName(ip), LAN_UNICAST_PORT))
        }
    }

    private fun send(frame: ByteArray) {
        val s = socket ?: return
        runCatching {
            // 每次出站都钉住 Wi-Fi STA 接口
            val wlanIface = wifiStaInterface()
            if (wlanIface != null) s.networkInterface = wlanIface
            s.send(
                DatagramPacket(
                    frame, frame.size, InetAddress.getByName(LAN_GROUP), LAN_PORT,
                ),
            )
        }
    }

    /** 找出当前承载 Wi-Fi STA IP 的网卡。 */
    private fun wifiStaInterface(): NetworkInterface? {
        try {
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo?.ipAddress ?: 0
            if (ipInt == 0) return null
            val addr = InetAddress.getByAddress(byteArrayOf())
            return NetworkInterface.getNetworkInterfaces().toList().firstNotNullOfOrNull { iface ->
                if (!iface.isUp || iface.isLoopback) return@firstNotNullOfOrNull null
                val ok = iface.inetAddresses.toList().any { it.hostAddress == addr.hostAddress }
                if (ok) iface else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "wifiStaInterface failed: ${e.message}")
        }
        return null
    }

    private fun announceLoop() {
        while (running.get()) {
            helloFrame?.let { send(it) }
            try { Thread.sleep(ANNOUNCE_INTERVAL_MS) } catch (_: InterruptedException) { break }
        }
    }

    private fun recvLoop(s: DatagramSocket?) {
        val buf = ByteArray(RECV_BUF_BYTES)
        while (running.get()) {
            try {
                val pkt = DatagramPacket(buf, RECV_BUF_BYTES)
                s?.receive(pkt) ?: break
                val data = buf.copyOfRange(pkt.offset, pkt.offset + pkt.length)
                recvQueue.offer(data)
            } catch (_: Exception) {
                // SocketTimeoutException / 关闭 → 继续循环，running 为 false 时退出
            }
        }
    }

    private fun newRecvWorker() = Thread { drainQueue() }.also { it.isDaemon = true }

    private fun drainQueue() {
        while (true) {
            val data = recvQueue.poll(300, TimeUnit.MILLISECONDS)
                ?: if (running.get()) continue else break
            onData?.invoke(data)
        }
    }

    override val maxPacketSize: Int = MAX_FRAME_BYTES

    private companion object {
        private const val TAG = "LanTransport"
        private const val LAN_GROUP = ""
        private const val LAN_PORT = 8089
        /** 独立单播端口（绑定手机局域网 IP）。 */
        private const val LAN_UNICAST_PORT = 8090
        private const val ANNOUNCE_INTERVAL_MS = 2000L
        private const val MAX_FRAME_BYTES = 8000
        private const val RECV_BUF_BYTES = 65536
        private const val SOCKET_RCV_BUF = 1 shl 20
    }
}
