/*
 * Ignores its argument and always returns null, so conversation list items share no content type.
 */
package com.vellenix.android.ui.screens

/**
 * Default content type for conversation list items: every item has none.
 */
object ChatsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
