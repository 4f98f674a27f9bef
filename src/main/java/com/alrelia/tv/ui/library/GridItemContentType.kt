/*
 * Reads items[index], so an out-of-range index still throws, then returns null for every item.
 */
package com.alrelia.tv.ui.library

private class GridItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
