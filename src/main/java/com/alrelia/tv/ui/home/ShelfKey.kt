/*
 * Adapts a two-argument key function to an index-only lookup by fetching the shelf at that index
 * first.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.HomeShelf

/** Item key for the shelf at each index. */
internal class ShelfKey(
    private val key: (Int, HomeShelf) -> Any,
    private val items: List<HomeShelf>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
