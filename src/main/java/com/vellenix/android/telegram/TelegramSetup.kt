/*
 * Holds the Telegram bridge setting, read from the "settings" preferences under "bridge_enabled";
 * the bridge is on unless that key turns it off.
 */
package com.vellenix.android.telegram

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class TelegramSetup(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Reads the setting anew for each collector. */
    val isBridgeEnabled: Flow<Boolean> = flow { emit(prefs.getBoolean("bridge_enabled", true)) }
}
