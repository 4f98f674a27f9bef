/*
 * Gives the lazy list each row's key by index from the caller's function.
 */
package com.alrelia.tv.ui.detail

class ItemsIndexedKey(
    private val key: (Int, PaneRow) -> Any,
    private val items: List<PaneRow>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
