/*
 * Whether a message was sent from this device or received by it.
 */
package com.vellenix.android.core.model

enum class Direction { OUTGOING, INCOMING }
