/*
 * Ignores its argument and always returns null, so conversation list items share no content type.
 */
package com.vellenix.android.ui.screens

/**
 * Default content type for conversation list items: every item has none.
 */
object ChatsNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
