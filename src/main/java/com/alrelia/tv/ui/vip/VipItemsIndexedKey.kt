/*
 * Adapts an index-and-item key function to index-only lookups over items.
 */
package com.alrelia.tv.ui.vip

private class VipItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
