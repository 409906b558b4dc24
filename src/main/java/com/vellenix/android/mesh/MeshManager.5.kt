/*
 * Queues outgoing files, floods them over the mesh as 512-byte JSON chunks, then resends chunks
 * listed as missing per file. ensureSendLoop keeps at most one active coroutine running sendLoop.
 * That loop drains sendQueue first, turns to pendingResends only when the queue is empty, and
 * stops when both are empty. Each chunk goes through floodFileChunk under a mutex, which uses a
 * broadcast channel if one is ready and otherwise every subscribed BLE peer. _sendProgress is set
 * during sending and reset to null when the work runs out.
 */
package com.vellenix.android.mesh

import android.util.Base64
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.mesh.transport.ChannelKind
import com.vellenix.android.mesh.transport.ChannelManager
import com.vellenix.android.transport.reliable.Crc32
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MeshManager(
    private val identity: IdentityManager,
    private val bleLink: BleVelleNix,
    private val scope: CoroutineScope,
    private val channels: ChannelManager,
) {

    // ---- Outgoing packets ---------------------------------------------
    // ---- Reliable file chunk flood; resend only missing blocks (NACK) ---
    private class FileSendTask(
        val fileId: String,
        val fileName: String,
        val mime: String,
        val totalChunks: Int,
    )

    private val sendQueue = ArrayDeque<FileSendTask>()
    /**
     * Maps a fileId to the chunk sequence numbers still to be resent; sendFileTask removes a
     * file's entry after its full pass.
     */
    private val pendingResends = ConcurrentHashMap<String, MutableSet<Int>>()
    private var sendLoopJob: Job? = null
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

    private val _sendProgress = MutableStateFlow<FileSendProgress?>(null)

    // 所有 filechunk 发送打包串行，顺序发送
    private val fileChunkSendMutex = Mutex()

    private suspend fun sendFileTask(t: FileSendTask) {
        val data = readSentFile(t.fileId) ?: return  // 文件不可读则跳过
        val total = t.totalChunks

        // 等待至少 1 个 peer 就绪再开始发送（广播通道除外）
        val hasBroadcast = channels.ready().any { it.kind == ChannelKind.BROADCAST }
        // Without a broadcast channel, sending waits up to 8 s for a subscribed BLE peer, then
        // goes ahead anyway.
        if (!hasBroadcast) waitForNotifySubscription()

        for (i in 0 until total) {
            val off = i * 512
            // Chunk i starts at byte i*512 and is at most 512 bytes long; a 1300-byte file with
            // total 3 has a last chunk at offset 1024 of 276 bytes.
            val chunk = data.copyOfRange(off, off + minOf(512, data.size - off))
            val objFc = org.json.JSONObject().apply {
                put("type", "filechunk")
                put("fileId", t.fileId); put("seq", i); put("total", total)
                put("fileName", t.fileName); put("mime", t.mime); put("size", data.size)
                put("crc", Crc32.crc(chunk, 0, chunk.size))
                put("data", Base64.encodeToString(chunk, Base64.NO_WRAP))
                put("src", identity.nodeId)
                put("srcPub", Crypto.b64(identity.publicKey))
                put("name", identity.displayName)
                put("ts", System.currentTimeMillis())
                put("ttl", 7)
            }
            // 串行化：每次锁定发送一个 chunk，释放让其他协程拿锁
            fileChunkSendMutex.withLock {
                floodFileChunk(objFc)
            }
            // 进度每 32 chunk 更新一次
            if (i == total - 1 || (i and 31) == 0)
                _sendProgress.value = FileSendProgress(t.fileId, t.fileName, i + 1, total, sendQueue.size)
            delay(8)
        }
        logTransfer("SENT-DONE ${t.fileId} $total blocks")
        pendingResends.remove(t.fileId)
    }

    @Volatile
    private var fileChunkNoSubLogged = false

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
        val out = ArrayList<ByteArray>((data.size / 512) + 1)
        var off = 0
        while (off < data.size) {
            val n = minOf(512, data.size - off)
            out += data.copyOfRange(off, off + n)
            off += n
        }
        return out
    }

}
