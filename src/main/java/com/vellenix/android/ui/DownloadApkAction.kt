/*
 * Downloads the APK at a path on the update server and mirrors the progress as a percentage in the
 * download state.
 */
package com.vellenix.android.ui

import com.vellenix.android.core.AppUpdater

import java.io.File

internal class DownloadApkAction(private val viewModel: AppViewModel, private val path: String) {
    suspend fun run(): File {
        // AppUpdater reports progress as a percentage, and only when the total size is known.
        return AppUpdater.download(viewModel.graph.appContext, "${AppUpdater.updateUrl}$path") { percent ->
            viewModel._download.value = viewModel._download.value.copy(percent = percent)
        }
    }
}
