/*
 * Implements the Telegram client by sending JSON over HTTP to a server at baseUrl, and exposes
 * login progress as a state flow and pushed messages as a shared flow. Every server call goes
 * through request, which does not throw: network or parse failures come back as an object with ok
 * false and error "network". The login methods move the state through AUTHORIZING to WAITING_CODE,
 * WAITING_PASSWORD, REGISTRATION or READY. Success keeps a session token in memory and saves the
 * phone in preferences. At construction a saved phone triggers restore, and reaching READY starts
 * one background loop that polls for messages every two seconds.
 */
package com.vellenix.android.telegram

import android.content.Context
import com.vellenix.android.R
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RemoteTelegramClient(
    context: Context,
    private val baseUrl: String,
) : TelegramClient {

    private val appContext = context.applicationContext

    /**
     * The state starts as LOGGED_OUT, and each step replaces the whole object, so an error from an
     * earlier step does not carry over.
     */
    private val _state = MutableStateFlow(TelegramState(status = TelegramStatus.LOGGED_OUT))
    override val state: StateFlow<TelegramState> = _state

    /**
     * With no collectors, emitted messages are discarded. With slow collectors, the 64 extra slots
     * absorb bursts, but once they are full tryEmit fails and that message is lost.
     */
    private val _incomingMessages = MutableSharedFlow<IncomingTelegramMessage>(extraBufferCapacity = 64)
    override val incomingMessages: SharedFlow<IncomingTelegramMessage> = _incomingMessages

    /**
     * SupervisorJob keeps one failed coroutine, such as the restore or the poll loop, from
     * cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stops restore and repeated sign-ins from launching more than one polling loop.
     */
    private var pollingStarted = false

    private val prefs = appContext.getSharedPreferences("apiin_telegram", Context.MODE_PRIVATE)
    @Volatile private var phone: String = ""
    /**
     * An empty token means not signed in. Every messaging method checks this first and returns an
     * empty or zero result.
     */
    @Volatile private var token: String = ""
    /**
     * Holds the code from submitAuthCode so registerAccount can send it again with mode
     * "register".
     */
    @Volatile private var pendingCode: String = ""

    init {
        // Only the phone is persisted, not the token, so after a restart the token must be fetched
        // again through restore.
        phone = prefs.getString("phone", "").orEmpty()
        // restore runs asynchronously, so state can still read LOGGED_OUT right after
        // construction.
        if (phone.isNotEmpty()) scope.launch { restore() }
    }

    // ---- JSON calls to the server ----

    private suspend fun request(path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        try {
            val url = URL(baseUrl + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 15 s to connect and 25 s to read.
                connectTimeout = 15000
                readTimeout = 25000
                // A null body means a GET with its parameters already in the path's query string.
                // Any body makes it a JSON POST.
                if (body == null) {
                    requestMethod = "GET"
                } else {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx replies are still parsed from errorStream, so the server's error code
            // reaches the callers. A missing stream becomes "{}", on which optBoolean("ok") is
            // false.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { s -> s.bufferedReader().use { it.readText() } }
                ?: "{}"
            JSONObject(text)
        } catch (_: Exception) {
            // This catches a bad URL, a connection failure and malformed JSON alike. friendlyError
            // maps "network" to the caller's fallback message.
            JSONObject().put("ok", false).put("error", "network")
        }
    }

    // ---- login flow ----

    override suspend fun requestAuthCode(phoneNumber: String) {
        phone = phoneNumber
        // Clears any code from an earlier attempt so a later registration cannot reuse it.
        pendingCode = ""
        _state.value = TelegramState(TelegramStatus.AUTHORIZING)
        val res = request("/api/telegram/sendCode", JSONObject().put("phone", phoneNumber))
        if (res.optBoolean("ok")) {
            _state.value = TelegramState(TelegramStatus.WAITING_CODE)
        } else {
            _state.value = TelegramState(
                status = TelegramStatus.LOGGED_OUT,
                error = friendlyError(res.optString("error"), R.string.tg_send_code_failed),
            )
        }
    }

    override suspend fun submitAuthCode(code: String) {
        pendingCode = code
        _state.value = TelegramState(TelegramStatus.AUTHORIZING)
        val res = request(
            "/api/telegram/signIn",
            JSONObject().put("phone", phone).put("code", code).put("mode", "login"),
        )
        handleSignInResult(res)
    }

    override suspend fun submitPassword(password: String) {
        _state.value = TelegramState(TelegramStatus.AUTHORIZING)
        val res = request(
            "/api/telegram/checkPassword",
            JSONObject().put("phone", phone).put("password", password),
        )
        handleSignInResult(res)
    }

    override suspend fun registerAccount(firstName: String, lastName: String) {
        _state.value = TelegramState(TelegramStatus.AUTHORIZING)
        val res = request(
            "/api/telegram/signIn",
            JSONObject().put("phone", phone).put("code", pendingCode)
                .put("mode", "register").put("firstName", firstName).put("lastName", lastName),
        )
        handleSignInResult(res)
    }

    override suspend fun resendCode() {
        val res = request("/api/telegram/resendCode", JSONObject().put("phone", phone))
        // On success the state is left unchanged. On failure the user stays on code entry with an
        // error.
        if (!res.optBoolean("ok")) {
            _state.value = TelegramState(
                status = TelegramStatus.WAITING_CODE,
                error = friendlyError(res.optString("error"), R.string.tg_resend_failed),
            )
        }
    }

    private suspend fun handleSignInResult(res: JSONObject) {
        // The order matters: needPassword is checked before ok, so a reply carrying both goes to
        // the password step. Any other unmatched failure, including "network", returns to code
        // entry with a wrong-code fallback message.
        when {
            res.optBoolean("needPassword") ->
                _state.value = TelegramState(
                    status = TelegramStatus.WAITING_PASSWORD,
                    error = appContext.getString(R.string.tg_need_password),
                )
            res.optBoolean("ok") -> {
                token = res.optString("token")
                val name = accountName(res.optJSONObject("account"))
                // The phone is saved only after a full sign-in, so init restores only accounts
                // that completed login.
                prefs.edit().putString("phone", phone).apply()
                _state.value = TelegramState(TelegramStatus.READY, accountName = name)
                startPolling()
            }
            // REGISTRATION leads to registerAccount, which resubmits the saved code along with the
            // names.
            res.optString("error") == "not_registered" ->
                _state.value = TelegramState(
                    status = TelegramStatus.REGISTRATION,
                    error = appContext.getString(R.string.tg_register_prompt),
                )
            // An account that already exists signs in with the same code instead of registering.
            res.optString("error") == "already_registered" ->
                _state.value = TelegramState(
                    status = TelegramStatus.WAITING_CODE,
                    error = appContext.getString(R.string.tg_not_registered),
                )
            // A wrong two-step password keeps the user on the password step to try again.
            res.optString("error") == "password_wrong" ->
                _state.value = TelegramState(
                    status = TelegramStatus.WAITING_PASSWORD,
                    error = appContext.getString(R.string.tg_password_wrong),
                )
            else ->
                _state.value = TelegramState(
                    status = TelegramStatus.WAITING_CODE,
                    error = friendlyError(res.optString("error"), R.string.tg_code_wrong),
                )
        }
    }

    private suspend fun restore() {
        _state.value = TelegramState(TelegramStatus.AUTHORIZING)
        val res = request("/api/telegram/restore", JSONObject().put("phone", phone))
        if (res.optBoolean("ok")) {
            token = res.optString("token")
            val name = accountName(res.optJSONObject("account"))
            _state.value = TelegramState(TelegramStatus.READY, accountName = name)
            startPolling()
        } else {
            // A failed restore forgets the phone, so the next launch starts logged out instead of
            // retrying.
            phone = ""
            prefs.edit().remove("phone").apply()
            _state.value = TelegramState(TelegramStatus.LOGGED_OUT)
        }
    }

    private fun accountName(account: JSONObject?): String {
        if (account == null) return ""
        // Blanks are dropped before joining to avoid stray spaces. For example, "Ann" and "" give
        // "Ann", while "Ann" and "Lee" give "Ann Lee".
        return listOf(account.optString("firstName"), account.optString("lastName"))
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
    }

    private fun friendlyError(code: String, fallback: Int): String {
        // Unknown codes, including "network" and an empty string, use the caller's fallback
        // resource.
        val resId = when (code) {
            "invalid_phone" -> R.string.tg_phone_invalid
            "flood" -> R.string.tg_flood
            "code_invalid" -> R.string.tg_code_wrong
            "expired" -> R.string.tg_code_expired
            "restore_failed", "unauthorized", "not_logged_in" -> R.string.tg_not_registered
            "not_registered" -> R.string.tg_not_registered
            "password_wrong" -> R.string.tg_password_wrong
            else -> fallback
        }
        return appContext.getString(resId)
    }

    // ---- messaging ----

    override suspend fun sendMessage(chatId: Long, text: String) {
        // Does nothing when not signed in. The server's reply is not checked.
        if (token.isEmpty()) return
        request(
            "/api/telegram/sendMessage",
            JSONObject().put("token", token).put("chatId", chatId).put("text", text),
        )
    }

    override suspend fun resolvePrivateChat(targetPhone: String): Long {
        if (token.isEmpty()) return 0L
        val res = request(
            "/api/telegram/resolvePrivateChat",
            JSONObject().put("token", token).put("targetPhone", targetPhone),
        )
        // 0 means either not signed in or that the server gave no chat id.
        return res.optLong("chatId", 0L)
    }

    override suspend fun isOnline(): Boolean {
        if (token.isEmpty()) return false
        // The token is URL-encoded because GET requests carry it in the query string.
        val res = request("/api/telegram/status?token=${java.net.URLEncoder.encode(token, "UTF-8")}", null)
        return res.optBoolean("online")
    }

    override suspend fun getDialogs(): List<TelegramDialog> {
        if (token.isEmpty()) return emptyList()
        val res = request("/api/telegram/dialogs?token=${java.net.URLEncoder.encode(token, "UTF-8")}", null)
        if (!res.optBoolean("ok")) return emptyList()
        val arr = res.optJSONArray("dialogs") ?: return emptyList()
        // Array entries that are not objects are skipped. Missing fields default to empty strings
        // or 0 through the opt getters.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            TelegramDialog(
                chatId = o.optString("chatId"),
                title = o.optString("title"),
                type = o.optString("type"),
                unread = o.optInt("unread"),
            )
        }
    }

    override suspend fun getHistory(chatId: String, limit: Int): List<TelegramHistoryMessage> {
        if (token.isEmpty()) return emptyList()
        // Both token and chatId are encoded; limit is an Int and goes in as is.
        val q = "token=${java.net.URLEncoder.encode(token, "UTF-8")}&chatId=${java.net.URLEncoder.encode(chatId, "UTF-8")}&limit=$limit"
        val res = request("/api/telegram/history?$q", null)
        if (!res.optBoolean("ok")) return emptyList()
        val arr = res.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            TelegramHistoryMessage(
                id = o.optLong("id"),
                text = o.optString("text"),
                out = o.optBoolean("out"),
                date = o.optLong("date"),
            )
        }
    }

    private fun startPolling() {
        if (pollingStarted) return
        pollingStarted = true
        scope.launch {
            while (isActive) {
                // The delay comes before the first poll, so the first fetch happens about 2 s
                // after READY. An empty token keeps the loop idling rather than ending it.
                delay(2000)
                if (token.isEmpty()) continue
                val res = request("/api/telegram/poll?token=${java.net.URLEncoder.encode(token, "UTF-8")}", null)
                // A failed poll is skipped silently and retried on the next tick.
                if (!res.optBoolean("ok")) continue
                val arr = res.optJSONArray("messages") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    _incomingMessages.tryEmit(IncomingTelegramMessage(o.optLong("chatId"), o.optString("text")))
                }
            }
        }
    }
}
