/*
 * Draws one filter-row chip labelled "label count", with its selected and enabled state taken from
 * the chip. Both clicking and focusing call model.selectFilter with the row's field and the chip's
 * key, so moving through a row filters as focus moves. The selected chip is attached to entry, so
 * requesting entry lands on the current choice. Focus is also recorded in model.focus under the
 * chip's test tag.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag

import com.alrelia.tv.core.display.FilterChip
import com.alrelia.tv.core.display.FilterRow
import com.alrelia.tv.ui.components.Chip
import com.alrelia.tv.ui.components.remembered

/** フィルター行のチップ 1 つ。選択中のチップが行への入口のフォーカス先になる。 */
private class FilterChipItem(
    private val items: List<FilterChip>,
    private val row: FilterRow,
    private val model: DetailViewModel,
    private val entry: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val chip = items[index]
        // An empty key becomes "all": a chip with key "" in field f is tagged "filter-f-all".
        val testTag = "filter-${row.field}-${chip.key.ifEmpty { "all" }}"
        // Both handlers are kept with remember keyed on model, row and chip, so a new one is made
        // only when one of these changes. If no chip in the row is selected, nothing in the row is
        // attached to entry.
        Chip(
            text = "${chip.label} ${chip.count}",
            selected = chip.selected,
            onClick = remember(model, row, chip) { SelectFilterAction(model, row, chip) },
            modifier = Modifier
                .testTag(testTag)
                .then(if (chip.selected) Modifier.focusRequester(entry) else Modifier)
                .remembered(model.focus, testTag)
                .onFocusChanged(remember(model, row, chip) { FocusSelectFilter(model, row, chip) }),
            enabled = chip.enabled,
        )
    }
}
