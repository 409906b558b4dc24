/*
 * Returns null as the content type for every item, ignoring its argument.
 */
package com.vellenix.android.ui.screens

internal object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
