/*
 * Gives every index a null value; out-of-range indexes still throw.
 */
package com.alrelia.tv.ui.vip

private class VipItemsIndexedNullType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
