/*
 * Delivery states of a message: pending, sent, delivered or failed.
 */
package com.vellenix.android.core.model

enum class MessageStatus { PENDING, SENT, DELIVERED, FAILED }
