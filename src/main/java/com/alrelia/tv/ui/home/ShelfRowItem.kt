/*
 * Renders one poster of a shelf inside a lazy row, chosen by index. Its modifier chains a test
 * tag, the view model's focus memory and, on the first item only, the row's focus requester and
 * lock. It ends with a remembered focus-change handler built from the media, shared position
 * state, shelf and index. With rank on, a rank number sits beside the poster; otherwise the poster
 * stands alone.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alrelia.tv.core.api.HomeShelf
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.ui.components.Poster
import com.alrelia.tv.ui.components.RankNumber
import com.alrelia.tv.ui.components.remembered

/** One poster within a home-shelf row. The first item takes the row's [firstPoster] requester. */
internal class ShelfRowItem(
    private val items: List<Media>,
    private val shelf: HomeShelf,
    private val firstPoster: FocusRequester,
    private val vm: HomeViewModel,
    private val first: Boolean,
    private val at: MutableState<Pair<String, Int>>,
    private val onFocusRow: () -> Unit,
    private val imageUrl: (String?, String?) -> String,
    private val rank: Boolean,
    private val onOpen: (Media) -> Unit,
    private val width: Dp,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // The tag is unique per shelf and media: shelf key "new" and id 7 give "poster-new-7". It
        // is also passed to remembered with vm.focus.
        val tid = "poster-${shelf.key}-${m.id}"
        val focus = Modifier.testTag(tid)
            .then(if (i == 0) Modifier.focusRequester(firstPoster) else Modifier)
            .remembered(vm.focus, tid, first && i == 0)
            .then(if (i == 0) Modifier.focusProperties(ShelfRowFocusLock) else Modifier)
            .onFocusChanged(remember(vm, m, at, shelf, i, onFocusRow) {
                ShelfRowFocusChange(vm, m, at, shelf, i, onFocusRow)
            })
        val poster = imageUrl(m.posterPath, "w342")
        // A spacing of -14dp pulls the poster over the rank number. The number is 1-based, so
        // index 0 shows 1.
        if (rank) Row(
            horizontalArrangement = Arrangement.spacedBy((-14).dp), verticalAlignment = Alignment.Bottom,
        ) {
            RankNumber(i + 1, Modifier.endingAtBaseline())
            Poster(m, poster, { onOpen(m) }, width = width, modifier = focus)
        } else {
            Poster(m, poster, { onOpen(m) }, width = width, modifier = focus)
        }
    }
}
