/*
 * Sends each timestamped message to logcat and appends it to mesh.log in the app's external files
 * directory, cutting the file to its newer half once it passes 8 MiB; file errors are swallowed so
 * they do not reach the caller.
 */
package com.vellenix.android.mesh.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件日志：写到应用外部文件目录下的 `mesh.log`。
 */
class FileLogger(context: Context, private val tag: String) {

    private val file: File = File(context.getExternalFilesDir(null), "mesh.log")
    /**
     * SimpleDateFormat is not thread-safe, and the synchronized log method is its only user.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /** 同时写 logcat 与文件；写文件失败时静默忽略。 */
    @Synchronized
    fun log(msg: String) {
        val line = "${fmt.format(Date())} $msg"
        Log.i(tag, line)
        runCatching {
            file.parentFile?.mkdirs()
            file.appendText(line + "\n")
            if (file.length() > MAX_BYTES) trimToHalf()
        }
    }

    /** 日志绝对路径。 */
    fun path(): String = file.absolutePath

    /** 超过上限时只保留后半段。 */
    private fun trimToHalf() {
        runCatching {
            val text = file.readText()
            file.writeText(text.substring(text.length / 2))
        }
    }

    companion object { private const val MAX_BYTES = 8L * 1024 * 1024 }
}
