/*
 * A local stand-in for the relay server of the online chat (RemoteChatClient's HTTP calls), bound to
 * 127.0.0.1 on a free port. It keeps real state in memory: registered nodes, friend requests and
 * friendships, groups, one inbox queue per recipient (dm, groupmsg, groupinvite, friendreq,
 * friendack), support questions with their replies and uploaded log reports. Unknown node ids and
 * groups get HTTP 404 with {"ok":false,"error":"not_found"}.
 */
package com.vellenix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ChatRelayStub {
    private class Node(val nodeId: String, val pub: String, val name: String)

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val nodes = HashMap<String, Node>()
    private val friends = HashMap<String, MutableSet<String>>()
    /** Open friend requests as (from, to). */
    private val requests = HashSet<Pair<String, String>>()
    private val groups = HashMap<String, List<String>>()
    private val inboxes = HashMap<String, MutableList<JSONObject>>()
    private var seq = 0L
    private val questions = ArrayList<JSONObject>()
    private val logs = ArrayList<JSONObject>()

    /** Base URL to hand to the client as relay address. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Support questions received so far. */
    val supportQuestions: List<JSONObject> get() = synchronized(this) { questions.toList() }

    /** Log reports uploaded so far. */
    val uploadedLogs: List<JSONObject> get() = synchronized(this) { logs.toList() }

    fun start(): ChatRelayStub {
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.bufferedReader().use { it.readText() }
            val body = if (ex.requestMethod == "POST" && text.isNotBlank()) JSONObject(text) else JSONObject()
            synchronized(this) { route(ex.requestMethod, ex.requestURI.path, query, body) }
        } catch (e: Exception) {
            400 to fail("bad_request")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)
    private val notFound get() = 404 to fail("not_found")

    private fun push(to: String, kind: String, from: String, payload: String) {
        seq++
        inboxes.getOrPut(to) { ArrayList() }.add(
            JSONObject().put("id", seq).put("kind", kind).put("from_id", from).put("payload", payload),
        )
    }

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject): Pair<Int, JSONObject> =
        when ("$method $path") {
            "POST /api/chat/register" -> {
                val id = b.getString("nodeId")
                nodes[id] = Node(id, b.optString("pub"), b.optString("name"))
                200 to ok()
            }
            "GET /api/chat/lookup" -> {
                val n = nodes[q["nodeId"]]
                if (n == null) notFound
                else 200 to ok().put("nodeId", n.nodeId).put("pub", n.pub).put("name", n.name)
            }
            "POST /api/chat/friend/request" -> {
                val from = nodes[b.optString("from")]
                val to = b.optString("to")
                if (from == null || to !in nodes) notFound else {
                    requests.add(from.nodeId to to)
                    push(to, "friendreq", from.nodeId,
                        JSONObject().put("fromName", from.name).put("fromPub", from.pub).toString())
                    200 to ok()
                }
            }
            "POST /api/chat/friend/accept" -> {
                val from = b.optString("from")
                val me = nodes[b.optString("to")]
                if (me == null || !requests.remove(from to me.nodeId)) notFound else {
                    val accept = b.optBoolean("accept")
                    if (accept) {
                        friends.getOrPut(from) { HashSet() }.add(me.nodeId)
                        friends.getOrPut(me.nodeId) { HashSet() }.add(from)
                    }
                    push(from, "friendack", me.nodeId, JSONObject().put("accept", accept)
                        .put("fromName", me.name).put("fromPub", me.pub).toString())
                    200 to ok()
                }
            }
            "GET /api/chat/friends" -> {
                val arr = JSONArray()
                friends[q["nodeId"]].orEmpty().mapNotNull { nodes[it] }.forEach {
                    arr.put(JSONObject().put("node_id", it.nodeId).put("pub", it.pub).put("name", it.name))
                }
                200 to ok().put("friends", arr)
            }
            "POST /api/chat/dm" -> {
                val to = b.optString("to")
                if (to !in nodes) notFound else {
                    push(to, "dm", b.optString("from"), b.optString("payload"))
                    200 to ok()
                }
            }
            "POST /api/chat/group/create" -> {
                val from = b.optString("from")
                val groupId = b.getString("groupId")
                val arr = b.optJSONArray("members") ?: JSONArray()
                val members = (0 until arr.length()).map { arr.getString(it) }
                groups[groupId] = (members + from).distinct()
                val invite = JSONObject().put("groupId", groupId).put("groupName", b.optString("name")).toString()
                members.filter { it != from }.forEach { push(it, "groupinvite", from, invite) }
                200 to ok()
            }
            "POST /api/chat/group/msg" -> {
                val group = groups[b.optString("groupId")]
                if (group == null) notFound else {
                    val arr = b.optJSONArray("members") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        if (m.optString("to") in group) push(m.optString("to"), "groupmsg", b.optString("from"), m.optString("payload"))
                    }
                    200 to ok()
                }
            }
            "GET /api/chat/inbox" -> {
                val since = q["since"]?.toLongOrNull() ?: 0L
                val arr = JSONArray()
                inboxes[q["nodeId"]].orEmpty().filter { it.getLong("id") > since }.forEach { arr.put(it) }
                200 to ok().put("messages", arr)
            }
            "POST /api/support/ask" -> {
                val message = b.optString("message")
                if (message.isBlank()) 400 to fail("empty") else {
                    questions.add(b)
                    200 to ok().put("reply", "Support received your question (#${questions.size}): $message")
                }
            }
            "POST /api/logs/upload" -> {
                logs.add(b)
                200 to ok().put("id", logs.size)
            }
            else -> notFound
        }
}
