/*
 * Makes this device an internet gateway for the mesh while it is online: it announces itself every
 * 15 s (well inside the mesh's 3-minute gateway ad lifetime, so a mesh or peer that starts later
 * still sees it), and a mesh peer's request ({"url", "method", "body"}) is carried out over HTTP
 * and answered with {"code", "body"}; when offline the handler is removed and the announcing
 * stops, so the device stops offering the uplink.
 */
package com.vellenix.android.bridge

import com.vellenix.android.mesh.MeshManager
import com.vellenix.android.net.InternetStatus
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

class InternetBridge(
    private val meshManager: MeshManager,
    private val internetStatus: InternetStatus,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start() {
        scope.launch {
            internetStatus.online.collectLatest { online ->
                meshManager.onInternetRequest = if (online) ::handle else null
                while (online) {
                    meshManager.announceGateway()
                    delay(ANNOUNCE_INTERVAL_MS)
                }
            }
        }
    }

    private fun handle(request: String): String = try {
        val req = JSONObject(request)
        val conn = (URL(req.getString("url")).openConnection() as HttpURLConnection).apply {
            requestMethod = req.optString("method", "GET")
            connectTimeout = 15_000; readTimeout = 15_000
            val body = req.optString("body")
            if (body.isNotEmpty()) {
                doOutput = true
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        JSONObject().put("code", code).put("body", text).toString()
    } catch (e: Exception) {
        JSONObject().put("code", 0).put("error", e.message ?: e.toString()).toString()
    }

    companion object {
        private const val ANNOUNCE_INTERVAL_MS = 15_000L
    }
}
