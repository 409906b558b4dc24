/*
 * Ignores its argument and always returns null, so chat detail items share no content type.
 */
package com.vellenix.android.ui.screens

/**
 * Default content type for chat detail items: every item has none.
 */
object ChatDetailNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
