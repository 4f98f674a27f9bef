/*
 * Focus listener that makes the same selectFilter call as the click handler, but when a chip gains
 * focus.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.ui.focus.FocusState

import com.alrelia.tv.core.display.FilterChip
import com.alrelia.tv.core.display.FilterRow

/** チップにフォーカスが来たとき、その行のフィールドをチップのキーで絞り込む。 */
private class FocusSelectFilter(
    private val model: DetailViewModel,
    private val row: FilterRow,
    private val chip: FilterChip,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus is ignored, so the last focused chip's filter stays applied. Moving across
        // a row with the D-pad applies each chip in turn.
        if (state.isFocused) {
            model.selectFilter(row.field, chip.key)
        }
    }
}
