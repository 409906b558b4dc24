/*
 * Reloads the view model's Telegram dialog list each time the collected state reports READY; any
 * other status leaves the list untouched.
 */
package com.vellenix.android.ui

import com.vellenix.android.telegram.TelegramState
import com.vellenix.android.telegram.TelegramStatus

import kotlinx.coroutines.flow.FlowCollector

internal class TelegramStateCollector(private val viewModel: AppViewModel) : FlowCollector<TelegramState> {
    override suspend fun emit(value: TelegramState) {
        if (value.status == TelegramStatus.READY) {
            viewModel.loadTelegramDialogs()
        }
    }
}
