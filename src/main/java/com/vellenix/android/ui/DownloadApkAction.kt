/*
 * Downloads the APK at a path under a fixed host and mirrors the progress as a percentage in the
 * download state.
 */
package com.vellenix.android.ui

import com.vellenix.android.core.AppUpdater

import java.io.File

internal class DownloadApkAction(private val viewModel: AppViewModel, private val url: String) {
    suspend fun run(): File {
        return AppUpdater.download(viewModel.graph.appContext, "https://updates.example$url") { downloaded, total ->
            // Progress is only reported when the total size is known
            if (total > 0) {
                // For example, 512 of 2048 bytes gives 25; multiplying before dividing keeps
                // integer division from truncating to zero.
                val pct = (downloaded * 100L / total).toInt()
                val current = viewModel._download.value
                viewModel._download.value = current.copy(progressPct = pct)
            }
        }
    }
}
