/*
 * The channel a message or contact uses: the local mesh or Telegram.
 */
package com.vellenix.android.core.model

enum class Transport { MESH, TELEGRAM }
