/*
 * The channel a message or contact uses: the local mesh, Telegram or the online relay chat.
 */
package com.vellenix.android.core.model

enum class Transport { MESH, TELEGRAM, REMOTE }
