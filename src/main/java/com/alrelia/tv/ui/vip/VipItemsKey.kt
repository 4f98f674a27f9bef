/*
 * Adapts an item key function to index-based lookups over items.
 */
package com.alrelia.tv.ui.vip

private class VipItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
