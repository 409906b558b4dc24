/*
 * Fetches the update endpoint's JSON and turns its stable and beta entries into update info,
 * returning null instead of throwing on any failure.
 */
package com.vellenix.android.ui

import android.util.Log
import com.vellenix.android.core.AppUpdater

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class UpdateVersionFetcher {
    fun fetch(): Pair<AppViewModel.UpdateInfo?, AppViewModel.UpdateInfo?>? {
        return try {
            val conn = (URL("${AppUpdater.updateUrl}/api/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
            }
            val code = conn.responseCode
            // Error bodies are still read, but a non-2xx code ends in null below; a missing stream
            // parses as an empty object.
            val body = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = body?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(text)
            if (code in 200..299 && json.optBoolean("ok")) {
                parseUpdateInfo(json, "stable") to parseUpdateInfo(json, "beta")
            } else null
        } catch (t: Throwable) {
            Log.e("AppViewModel", "checkUpdate failed", t)
            null
        }
    }

    private fun parseUpdateInfo(json: JSONObject, key: String): AppViewModel.UpdateInfo? {
        val entry = json.optJSONObject(key) ?: return null
        val name = entry.optString("versionName")
        // An entry without a versionName counts as absent for that channel.
        if (name.isEmpty()) return null
        return AppViewModel.UpdateInfo(
            channel = key,
            versionName = entry.optString("versionName"),
            versionCode = entry.optInt("versionCode"),
            apkUrl = entry.optString("apkUrl"),
            notes = entry.optString("notes"),
            size = entry.optLong("size"),
            rollbackApkUrl = entry.optString("rollbackApkUrl").ifEmpty { null },
        )
    }
}
