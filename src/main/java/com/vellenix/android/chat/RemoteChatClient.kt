/*
 * Wraps a chat relay server reached over HTTP. Each call builds a JSON body or query string and
 * sends it through request, except support questions, which use their own connection with a longer
 * read timeout. The server's JSON reply is reduced to a Boolean, a list or a nullable value,
 * falling back to false, empty or null when ok is missing. start stores the local nodeId that
 * friend, direct-message and group calls send as from or to, and launches pollLoop, which fetches
 * new inbox items every two seconds and hands them to onInbox. The highest message id seen is kept
 * in SharedPreferences per nodeId, so polling resumes there after a restart.
 */
package com.vellenix.android.chat

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 聊天频道客户端 —— 经服务器中转好友请求与消息，并轮询收件箱。
 */
class RemoteChatClient(
    context: Context,
    private val baseUrl: String,
) {

    /** 收到一批新消息后的回调（在轮询协程中调用）。 */
    var onInbox: ((List<ChatInboxItem>) -> Unit)? = null

    private val appContext = context.applicationContext
    /**
     * With a SupervisorJob, one failed or cancelled child does not cancel the scope, so start can
     * launch a new poll loop after an earlier one ended.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("apiin_chat", Context.MODE_PRIVATE)
    /**
     * Volatile because start writes it on the caller's thread while pollLoop reads it on an IO
     * thread; until start runs, calls that send it send an empty string.
     */
    @Volatile private var nodeId: String = ""
    @Volatile private var running = false
    private var pollJob: Job? = null

    /** 启动轮询。 */
    fun start(nodeId: String) {
        // A second start while running is ignored, including the nodeId passed to it.
        if (running) return
        this.nodeId = nodeId
        running = true
        pollJob = scope.launch { pollLoop() }
    }

    /** Cancels the poll loop at once, so a quick start afterwards runs only the new one. */
    fun stop() { running = false; pollJob?.cancel() }

    // ─── 请求底层（失败时返回 ok=false 的 JSON） ───

    private suspend fun request(path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            // Any exception, such as a connection failure, a timeout or a body that is not a JSON
            // object, becomes the same ok=false/network reply, so callers only need to check ok.
            try {
                val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 25_000
                    // A null body selects GET; any other body is sent as a POST with a JSON
                    // content type.
                    if (body == null) { requestMethod = "GET" } else {
                        requestMethod = "POST"; doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // Opening the output stream connects, so every request property must be
                        // set before this write.
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream so the server's error JSON still
                // reaches the caller; with no stream, "{}" parses to an object without ok, which
                // callers treat as failure.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                JSONObject(text)
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", "network")
            }
        }

    /**
     * Posts [message] and [userId] to `/api/support/ask`. Returns the reply,
     * or null on any failure or a blank reply.
     */
    suspend fun askSupport(message: String, userId: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val conn = (URL("$baseUrl/api/support/ask").openConnection() as HttpURLConnection).apply {
                    // The 120-second read timeout allows a slow reply; request uses 25 seconds.
                    connectTimeout = 15_000; readTimeout = 120_000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    val body = JSONObject().put("message", message).put("userId", userId)
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                val j = JSONObject(text)
                // Example: {"ok":true,"reply":"  "} yields null, and so does
                // {"ok":false,"reply":"hi"}.
                if (j.optBoolean("ok")) j.optString("reply", "").takeIf { it.isNotBlank() } else null
            } catch (e: Exception) {
                null
            }
        }

    /** Posts a diagnostics report to `/api/logs/upload`; returns "ok" or the error code. */
    suspend fun uploadLogs(report: JSONObject): String {
        val r = request("/api/logs/upload", report)
        // A failed reply without an error field reports "network", the same code request uses for
        // exceptions.
        return if (r.optBoolean("ok")) "ok" else r.optString("error", "network")
    }

    /** 注册到频道：上报 nodeId、公钥与名称。 */
    suspend fun register(nodeId: String, pub: String, name: String): Boolean {
        val r = request(
            "/api/chat/register",
            JSONObject().put("nodeId", nodeId).put("pub", pub).put("name", name),
        )
        return r.optBoolean("ok")
    }

    // ─── 好友 ───

    /** 按 nodeId 查人拿公钥。 */
    suspend fun lookup(target: String): RemoteFriend? {
        // The target is URL-encoded so characters such as & or = cannot break the query string.
        val r = request("/api/chat/lookup?nodeId=${URLEncoder.encode(target, "UTF-8")}", null)
        if (!r.optBoolean("ok")) return null
        // Missing fields become empty strings, because optString defaults to "".
        return RemoteFriend(
            nodeId = r.optString("nodeId"),
            pub = r.optString("pub"),
            name = r.optString("name"),
        )
    }

    suspend fun friendRequest(to: String): Boolean {
        // from is the nodeId stored by start, or the empty string before start.
        val r = request("/api/chat/friend/request", JSONObject().put("from", nodeId).put("to", to))
        return r.optBoolean("ok")
    }

    suspend fun friendAccept(from: String, accept: Boolean): Boolean {
        // The original sender goes in from and this client goes in to; accept carries the answer
        // either way.
        val r = request(
            "/api/chat/friend/accept",
            JSONObject().put("from", from).put("to", nodeId).put("accept", accept),
        )
        return r.optBoolean("ok")
    }

    /** 拉你的好友关系列表。 */
    suspend fun friends(): List<RemoteFriend> {
        val r = request("/api/chat/friends?nodeId=${URLEncoder.encode(nodeId, "UTF-8")}", null)
        if (!r.optBoolean("ok")) return emptyList()
        val arr = r.optJSONArray("friends") ?: return emptyList()
        // Entries that are not JSON objects are skipped; friend entries use the key node_id,
        // unlike the nodeId key read by lookup.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { f ->
            RemoteFriend(f.optString("node_id"), f.optString("pub"), f.optString("name"))
        } }
    }

    // ─── 收发 ───

    /** 私聊。 */
    suspend fun sendDm(to: String, payload: String): Boolean {
        val r = request("/api/chat/dm", JSONObject().put("from", nodeId).put("to", to).put("payload", payload))
        return r.optBoolean("ok")
    }

    // ─── 群聊 ───

    /** 创建群。 */
    suspend fun createGroup(groupId: String, name: String, members: List<String>): Boolean {
        // Members are copied in list order; duplicates are sent as given.
        val arr = JSONArray(); members.forEach { arr.put(it) }
        val r = request(
            "/api/chat/group/create",
            JSONObject().put("from", nodeId).put("groupId", groupId).put("name", name).put("members", arr),
        )
        return r.optBoolean("ok")
    }

    /** 一次群发：members 为 (成员 nodeId, payload) 对。 */
    suspend fun sendGroupMsg(groupId: String, members: List<Pair<String, String>>): Boolean {
        val arr = JSONArray()
        // Each pair becomes an object with its own to and payload, so one request carries a
        // different payload per recipient.
        members.forEach { (to, payload) -> arr.put(JSONObject().put("to", to).put("payload", payload)) }
        val r = request(
            "/api/chat/group/msg",
            JSONObject().put("from", nodeId).put("groupId", groupId).put("members", arr),
        )
        return r.optBoolean("ok")
    }

    // ─── 轮询：每 2 秒按 nodeId+since 拉新消息，交给 onInbox ───

    private suspend fun pollLoop() {
        // since is read once, for the nodeId set when the loop starts.
        var since = prefs.getLong("since_$nodeId", 0L)
        while (running) {
            // The delay comes first, so the first fetch happens two seconds after start; the delay
            // is also where cancellation from stop takes effect.
            delay(2_000)
            if (nodeId.isEmpty()) continue
            val r = request(
                "/api/chat/inbox?nodeId=${URLEncoder.encode(nodeId, "UTF-8")}&since=$since", null,
            )
            // Failed replies are skipped, and the next tick retries with the same since.
            if (!r.optBoolean("ok")) continue
            val arr = r.optJSONArray("messages") ?: continue
            val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { m ->
                val seq = m.optLong("id")
                // since becomes the largest id in the batch, whatever the order. For example, ids
                // 7, 9, 8 after since=5 leave since=9 for the next request.
                if (seq > since) since = seq
                ChatInboxItem(
                    seq = seq,
                    kind = m.optString("kind"),
                    fromId = m.optString("from_id"),
                    payload = m.optString("payload"),
                )
            } }
            // Stored before the callback runs, with apply writing in the background; a zero since
            // is never stored.
            if (since > 0) prefs.edit().putLong("since_$nodeId", since).apply()
            // onInbox runs on the IO poll coroutine, not the main thread.
            if (items.isNotEmpty()) onInbox?.invoke(items)
        }
    }
}
