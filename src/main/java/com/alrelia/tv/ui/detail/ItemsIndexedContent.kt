/*
 * Draws one tree-pane row per index and keeps the shared requester map in step with what is
 * composed, so other code can look up a visible row by its key.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import com.alrelia.tv.core.api.ContentGroup
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.moveFocusOn
import java.util.HashMap
import kotlin.ranges.IntRange

/**
 * Item content for the tree pane's rows: each row registers its FocusRequester in [shown] while
 * composed, moves focus left to [current], reports its key through [remember] when focused, and
 * releases its frame on dispose.
 */
class ItemsIndexedContent(
    private val items: List<PaneRow>,
    private val shown: HashMap<String, FocusRequester>,
    private val frame: (IntRange, Boolean) -> Unit,
    private val group: ContentGroup,
    private val current: FocusRequester,
    private val remember: (String) -> Unit,
    private val startOnFirst: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Remembered so the same requester survives recomposition and stays the one registered in
        // shown.
        val requester = androidx.compose.runtime.remember { FocusRequester() }
        // Keyed on the row key: if the row in this slot changes, the old entry is disposed and the
        // new key registered.
        DisposableEffect(row.key) {
            shown[row.key] = requester
            onDispose {
                // Removes the entry only if it still holds this requester, so a newer composition
                // that registered the same key is not dropped.
                if (shown[row.key] === requester) shown.remove(row.key)
                frame(row.range, false)
            }
        }
        // False only for a season group without a name pattern.
        val flat = group.pattern != null || group.kind != "season"
        val modifier =
            Modifier
                .testTag(row.tag)
                .focusRequester(requester)
                .moveFocusOn(Key.DirectionLeft, current)
        PaneRowItem(
            row,
            flat,
            modifier
                .onFocusChanged { if (it.hasFocus) remember(row.key) }
                .initialFocus(index == 0 && startOnFirst),
            frame,
        )
    }
}
