/*
 * Reads the row at the index, then returns null, one shared content type.
 */
package com.alrelia.tv.ui.detail

class ItemsIndexedContentType(
    private val items: List<PaneRow>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
