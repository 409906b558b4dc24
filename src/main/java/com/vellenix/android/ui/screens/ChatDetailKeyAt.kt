/*
 * Maps an index to items[index] and applies the key function to it; an out-of-range index throws.
 */
package com.vellenix.android.ui.screens

/**
 * Looks up the key of the chat detail item at the given index.
 */
class ChatDetailKeyAt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])!!
    }
}
