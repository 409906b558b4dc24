/*
 * Chooses the Telegram client from baseUrl; both kinds get the application context, so neither
 * keeps the caller's own context.
 */
package com.vellenix.android.telegram

import android.content.Context

object TelegramClientProvider {
    /**
     * A remote Telegram backend is used only when [baseUrl] is non-empty. Otherwise the
     * app stays mesh-only and Telegram is reported as unavailable.
     */
    fun create(context: Context, baseUrl: String): TelegramClient =
        if (baseUrl.isNotEmpty()) {
            RemoteTelegramClient(context.applicationContext, baseUrl)
        } else {
            MeshOnlyTelegramClient(context.applicationContext)
        }
}
