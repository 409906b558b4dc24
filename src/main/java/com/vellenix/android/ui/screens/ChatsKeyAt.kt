/*
 * Fetches items[index] and returns the key function's result for it; an out-of-range index throws.
 */
package com.vellenix.android.ui.screens

/**
 * Looks up the key of the conversation list item at the given index.
 */
class ChatsKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])!!
    }
}
