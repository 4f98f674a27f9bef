/*
 * Adapts an item content-type function to index-based lookups over items, keeping nulls.
 */
package com.alrelia.tv.ui.vip

private class VipItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
