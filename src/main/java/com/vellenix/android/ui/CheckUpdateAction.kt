/*
 * Runs the blocking fetch on the IO dispatcher, then reports stable and beta info, both null when
 * fetching fails.
 */
package com.vellenix.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CheckUpdateAction(
    private val onResult: (AppViewModel.UpdateInfo?, AppViewModel.UpdateInfo?) -> Unit,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) { UpdateVersionFetcher().fetch() }
        onResult(result?.first, result?.second)
    }
}
