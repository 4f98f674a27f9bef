/*
 * Adapts a per-chip key function to the index-based key slot by looking the chip up in items.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.display.FilterChip

/** フィルター行 `items` の key スロット。中身は `key(items[index])`。 */
private class FilterChipKey(
    private val key: (FilterChip) -> Any,
    private val items: List<FilterChip>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
