/*
 * Click handler that applies the chip's key as the filter for the row's field through
 * model.selectFilter.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.display.FilterChip
import com.alrelia.tv.core.display.FilterRow

/** チップを押したとき、その行のフィールドをチップのキーで絞り込む onClick。 */
private class SelectFilterAction(
    private val model: DetailViewModel,
    private val row: FilterRow,
    private val chip: FilterChip,
) : () -> Unit {
    /**
     * row and chip are fixed when the object is built, so each handler always applies the chip it
     * was made for.
     */
    override fun invoke() = model.selectFilter(row.field, chip.key)
}
