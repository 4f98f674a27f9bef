/*
 * Renders the filter chip at one lazy list index by looking up its value and label pair. It builds
 * the modifier chain in order: a test tag from chipTag, a focus requester for the chosen chip in
 * row zero, the remembered-focus hook, and an up target for row zero. It then draws a Chip whose
 * click passes the row key and value to vm.choose.
 */
package com.alrelia.tv.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.alrelia.tv.ui.components.Chip
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.upToTab

private class FiltersItemContent(
    private val items: List<Pair<String, String>>,
    private val row: FilterRow,
    private val chosen: (String) -> Boolean,
    private val vm: LibraryViewModel,
    private val rowIndex: Int,
    private val firstChosen: FocusRequester,
    private val upTo: FocusRequester?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair is destructured as value first, then label, and an index outside items throws
        // here.
        val (value, label) = items[index]
        val tag = chipTag(row.key, value)
        val isChosen = chosen(value)
        
        var modifier = Modifier.testTag(tag)
        if (rowIndex == 0 && isChosen) modifier = modifier.focusRequester(firstChosen)
        // The last argument is true only for the chosen chip of row zero.
        modifier = modifier.remembered(vm.focus, tag, rowIndex == 0 && isChosen)
        
        // Only the first filter row gets an explicit "up" target.
        if (rowIndex == 0) {
            if (upTo != null) {
                // If upTo is null, the shared upToTab modifier supplies the up target instead.
                modifier = modifier.focusProperties { up = upTo }
            } else {
                modifier = modifier.upToTab()
            }
        }

        Chip(
            text = label,
            selected = isChosen,
            onClick = { vm.choose(row.key, value) },
            modifier = modifier,
        )
    }
}
