/*
 * Ignores its argument and always returns null, so chat detail items share no content type.
 */
package com.vellenix.android.ui.screens

/**
 * Default content type for chat detail items: every item has none.
 */
object ChatDetailNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
