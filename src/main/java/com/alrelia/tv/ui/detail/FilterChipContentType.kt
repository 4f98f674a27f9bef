/*
 * Adapts a per-chip content-type function to the index-based slot, so chips of the same kind can
 * reuse each other's composition.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.display.FilterChip

/** フィルター行 `items` の contentType スロット。中身は `contentType(items[index])`。 */
private class FilterChipContentType(
    private val contentType: (FilterChip) -> Any,
    private val items: List<FilterChip>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
