/*
 * A local stand-in for the Telegram relay server, written from RemoteTelegramClient's HTTP calls
 * (the paths under /api/telegram/, their JSON fields and the error codes the client reads). It
 * binds to 127.0.0.1 on a free port and keeps real state in memory: accounts (some with a two-step
 * password), the code last sent to each phone, session tokens, chats with their messages, and
 * messages from Telegram waiting to be polled. It talks to no real Telegram.
 */
package com.vellenix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TelegramRelayStub {
    private class Chat(val id: Long, val title: String, val type: String, val peer: String? = null) {
        val messages = mutableListOf<JSONObject>()
        var unread = 0
    }

    private class Account(val phone: String, val firstName: String, val lastName: String, val password: String?) {
        val chats = LinkedHashMap<Long, Chat>()
        /** Messages from Telegram not yet fetched by poll, as (chatId, text). */
        val inbox = mutableListOf<Pair<Long, String>>()
    }

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    /** Phones whose code was right and that still owe their password. */
    private val awaitingPassword = HashSet<String>()
    private val tokens = HashMap<String, String>()
    private var nextId = 1000L
    private var server: HttpServer? = null

    /** Starts the server and returns its base URL, e.g. http://127.0.0.1:34567. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/telegram/") { ex -> handle(ex) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun addAccount(phone: String, firstName: String, lastName: String = "", password: String? = null) = synchronized(lock) {
        accounts[phone] = Account(phone, firstName, lastName, password)
    }

    /** Adds a chat to the account's dialogs and returns its id. */
    fun addChat(phone: String, title: String, type: String = "private"): Long = synchronized(lock) {
        val chat = Chat(nextId++, title, type)
        accounts.getValue(phone).chats[chat.id] = chat
        chat.id
    }

    /** The code last sent to [phone], as the user would read it in their Telegram app. */
    fun codeFor(phone: String): String? = synchronized(lock) { codes[phone] }

    /** Texts the account sent to [chatId], oldest first. */
    fun sentTexts(phone: String, chatId: Long): List<String> = synchronized(lock) {
        accounts[phone]?.chats?.get(chatId)?.messages.orEmpty()
            .filter { it.getBoolean("out") }.map { it.getString("text") }
    }

    /** A message arriving from Telegram in [chatId]: stored in history and queued for poll. */
    fun deliver(phone: String, chatId: Long, text: String) = synchronized(lock) {
        val acc = accounts.getValue(phone)
        val chat = acc.chats.getValue(chatId)
        chat.messages += message(text, out = false)
        chat.unread++
        acc.inbox += chatId to text
    }

    private fun message(text: String, out: Boolean) = JSONObject()
        .put("id", nextId++).put("text", text).put("out", out).put("date", System.currentTimeMillis())

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val body = if (ex.requestMethod == "POST") {
                JSONObject(ex.requestBody.bufferedReader().use { it.readText() }.ifEmpty { "{}" })
            } else {
                JSONObject().also { q ->
                    ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.forEach {
                        val (k, v) = it.split('=', limit = 2)
                        q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
                    }
                }
            }
            synchronized(lock) { route(ex.requestURI.path.removePrefix("/api/telegram/"), body) }
        } catch (e: Exception) {
            400 to fail("bad_request")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun route(path: String, b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        when (path) {
            "sendCode" -> {
                if (!Regex("\\+?\\d{7,15}").matches(phone)) return 400 to fail("invalid_phone")
                codes[phone] = (10000..99999).random().toString()
                return 200 to JSONObject().put("ok", true)
            }
            "resendCode" -> {
                if (phone !in codes) return 400 to fail("expired")
                codes[phone] = (10000..99999).random().toString()
                return 200 to JSONObject().put("ok", true)
            }
            "signIn" -> {
                val expected = codes[phone] ?: return 400 to fail("expired")
                if (b.optString("code") != expected) return 400 to fail("code_invalid")
                var acc = accounts[phone]
                if (b.optString("mode") == "register") {
                    if (acc != null) return 400 to fail("already_registered")
                    acc = Account(phone, b.optString("firstName"), b.optString("lastName"), null)
                    accounts[phone] = acc
                } else if (acc == null) {
                    return 400 to fail("not_registered")
                }
                codes.remove(phone)
                if (acc.password != null) {
                    awaitingPassword += phone
                    return 200 to JSONObject().put("ok", false).put("needPassword", true)
                }
                return 200 to session(acc)
            }
            "checkPassword" -> {
                if (phone !in awaitingPassword) return 401 to fail("unauthorized")
                val acc = accounts.getValue(phone)
                if (b.optString("password") != acc.password) return 400 to fail("password_wrong")
                awaitingPassword -= phone
                return 200 to session(acc)
            }
            "restore" -> {
                val acc = accounts[phone]
                if (acc == null || phone !in tokens.values) return 401 to fail("restore_failed")
                return 200 to session(acc)
            }
        }
        // Everything below needs a signed-in token.
        val acc = tokens[b.optString("token")]?.let { accounts[it] } ?: return 401 to fail("unauthorized")
        return when (path) {
            "status" -> 200 to JSONObject().put("ok", true).put("online", true)
            "dialogs" -> 200 to JSONObject().put("ok", true).put("dialogs", JSONArray(acc.chats.values.map {
                JSONObject().put("chatId", it.id.toString()).put("title", it.title)
                    .put("type", it.type).put("unread", it.unread)
            }))
            "history" -> {
                val chat = acc.chats[b.optString("chatId").toLongOrNull()] ?: return 404 to fail("chat_not_found")
                chat.unread = 0
                val limit = b.optString("limit").toIntOrNull() ?: 50
                200 to JSONObject().put("ok", true).put("messages", JSONArray(chat.messages.takeLast(limit)))
            }
            "sendMessage" -> {
                val chat = acc.chats[b.optLong("chatId")] ?: return 404 to fail("chat_not_found")
                val m = message(b.optString("text"), out = true)
                chat.messages += m
                200 to JSONObject().put("ok", true).put("messageId", m.getLong("id"))
            }
            "resolvePrivateChat" -> {
                // Only a phone with an account resolves; the private chat is opened once and kept.
                val target = accounts[b.optString("targetPhone")] ?: return 404 to fail("user_not_found")
                val chat = acc.chats.values.firstOrNull { it.peer == target.phone }
                    ?: Chat(nextId++, "${target.firstName} ${target.lastName}".trim(), "private", target.phone)
                        .also { acc.chats[it.id] = it }
                200 to JSONObject().put("ok", true).put("chatId", chat.id)
            }
            "poll" -> {
                val out = JSONArray(acc.inbox.map { (id, text) -> JSONObject().put("chatId", id).put("text", text) })
                acc.inbox.clear()
                200 to JSONObject().put("ok", true).put("messages", out)
            }
            else -> 404 to fail("not_found")
        }
    }

    private fun session(acc: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = acc.phone
        return JSONObject().put("ok", true).put("token", token)
            .put("account", JSONObject().put("firstName", acc.firstName).put("lastName", acc.lastName).put("phone", acc.phone))
    }
}
