package com.vellenix.android.mesh

import android.util.Base64
import com.vellenix.android.core.crypto.Crypto
import com.vellenix.android.core.crypto.IdentityManager
import com.vellenix.android.core.model.ChatMessage
import com.vellenix.android.core.model.Direction
import com.vellenix.android.core.model.MessageStatus
import com.vellenix.android.core.model.Transport
import com.vellenix.android.data.repository.MessageRepository
import com.vellenix.android.mesh.ble.BleVelleNix
import com.vellenix.android.transport.reliable.Crc32
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class MeshManager(
    private val identity: IdentityManager,
    internal val messageRepository: MessageRepository,
    private val bleLink: BleVelleNix,
    private val scope: CoroutineScope,
) {
    private val fileMeta = ConcurrentHashMap<String, FileMeta>()
    private val fileReceivers = ConcurrentHashMap<String, FileReceiver>()
    private val sentFileChunks = ConcurrentHashMap<String, SentFile>()
    private val fileChunkSendMutex = Mutex()
    private val pendingResends = ConcurrentHashMap<String, MutableSet<Int>>()

    // Incoming reliable file stream from one endpoint: header (file id), then the file bytes.
    private class FileReceiver {
        var fileId: String? = null
        var headerParsed: Boolean = false
        var headerBuf: ByteArray = ByteArray(0)
        val buffer = ByteArrayOutputStream()
    }

    private fun requestMissingChunks(r: FileReassembly) {
        val missing = JSONArray()
        // Request a bounded slice and let later rounds fill in the rest.
        val reqCap = 512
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
        obj.put("ttl", 7)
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
            val off = seq * 512
            val len = minOf(512, data.size - off)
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
            obj.put("ttl", 7)
            val ok = fileChunkSendMutex.withLock { floodFileChunk(obj) }
            delay(if (ok) 8L else 250L)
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
                        peerId = m.src,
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

}
