package com.vellenix.android.core.model

/** Conversation id of the shared lobby channel. */
const val LOBBY_ID = "#lobby"
