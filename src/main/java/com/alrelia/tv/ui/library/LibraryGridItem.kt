/*
 * Draws one library grid cell as a captioned poster for the item at a given index. The cell ties
 * focus to the view model in three ways: it registers remembered focus under the same tag used for
 * testing, it reports each focus gain with its index, and it lets Left on the first column hand
 * focus back to the rail.
 */
package com.alrelia.tv.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.display.yearOf
import com.alrelia.tv.core.display.ratingText
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.CaptionedPoster

/**
 * Composable slot for one grid cell (the `itemsIndexed { i, m -> … }` body
 * of LibraryScreen): poster with year/rating caption, remembered focus,
 * focus report and preview key handling.
 */
internal class LibraryGridItem(
    private val items: List<Media>,
    private val imageUrl: (String?, String) -> String?,
    private val onOpen: (Media) -> Unit,
    private val cell: Dp,
    private val vm: LibraryViewModel,
) {
    /**
     * The key handler consumes Left only when the cell is in the first column and requestRailFocus
     * returns true. With five columns, i=10 qualifies but i=11 does not. Otherwise the event
     * passes on to normal focus movement.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val m = items[i]
        // testTag 与焦点记忆共用 id 基键
        val tag = "grid-${m.id}"
        // Empty year or rating parts are dropped before joining. A year of "2019" and a rating of
        // "8.1" give "2019 · ★ 8.1", a rating alone gives "★ 8.1", and neither gives an empty
        // caption.
        CaptionedPoster(
            media = m, imageUrl = imageUrl(m.posterPath, "w342"),
            caption = listOfNotNull(
                m.yearOf().takeIf { it.isNotEmpty() },
                m.ratingText().takeIf { it.isNotEmpty() }?.let { "★ $it" },
            ).joinToString(" · "), onClick = { onOpen(m) }, width = cell,
            modifier = remembered(Modifier.testTag(tag), vm.focus, tag)
                .onFocusChanged { if (it.isFocused) vm.onGridFocused(i) }
                .onPreviewKeyEvent { e ->
                    // 最左列按←把焦点交回侧栏
                    e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft &&
                        i % GRID_COLUMNS == 0 && vm.requestRailFocus()
                },
        )
    }
}
