/*
 * Maps an index to items[index] and returns contentType applied to that item; an index outside the
 * list throws.
 */
package com.vellenix.android.ui.screens

/**
 * Looks up the content type of the chat detail item at the given index.
 */
class ChatDetailContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
