/*
 * Fetches items[index] and returns contentType's result for that item; an index outside the list
 * throws.
 */
package com.vellenix.android.ui.screens

/**
 * Looks up the content type of the conversation list item at the given index.
 */
class ChatsContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int,
        Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
