/*
 * Adapts an index-and-item key function to an index-only one by passing the index together with
 * items[index].
 */
package com.alrelia.tv.ui.library

private class GridItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(index, items[index])
}
