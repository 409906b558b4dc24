/*
 * A local stand-in for the app's update server (what UpdateVersionFetcher and AppUpdater request),
 * bound to 127.0.0.1 on a free port. Releases are published per channel ("stable", "beta") with
 * their APK bytes; GET /api/version lists the current release of each channel as
 * {"ok":true,"stable":{versionName,versionCode,apkUrl,notes,size},...} and GET /apk/<channel>/<code>.apk
 * serves the published bytes with their Content-Length. Anything else gets HTTP 404.
 */
package com.vellenix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class UpdateServerStub {
    private class Release(val versionName: String, val versionCode: Int, val notes: String, val apk: ByteArray)

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val releases = HashMap<String, Release>()

    /** Base URL to store as the app's update address. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    /** Makes [apk] the current release of [channel]. */
    fun publish(channel: String, versionName: String, versionCode: Int, apk: ByteArray, notes: String = "") {
        synchronized(this) { releases[channel] = Release(versionName, versionCode, notes, apk) }
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        synchronized(this) {
            if (ex.requestMethod == "GET" && path == "/api/version") {
                val body = JSONObject().put("ok", true)
                for ((channel, r) in releases) {
                    body.put(channel, JSONObject()
                        .put("versionName", r.versionName)
                        .put("versionCode", r.versionCode)
                        .put("apkUrl", apkPath(channel, r))
                        .put("notes", r.notes)
                        .put("size", r.apk.size))
                }
                send(ex, 200, body.toString().toByteArray())
                return
            }
            val hit = releases.entries.firstOrNull { (channel, r) -> path == apkPath(channel, r) }
            if (ex.requestMethod == "GET" && hit != null) {
                send(ex, 200, hit.value.apk)
            } else {
                send(ex, 404, JSONObject().put("ok", false).put("error", "not_found").toString().toByteArray())
            }
        }
    }

    private fun apkPath(channel: String, r: Release) = "/apk/$channel/${r.versionCode}.apk"

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
