/*
 * Returns a null content type for every shelf index, which puts all shelves under one type.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.HomeShelf

/** Content type for each shelf: every shelf gets none. */
internal class ShelfContentType(private val items: List<HomeShelf>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
