/*
 * Renders one Watchlist row as a lazy horizontal strip with one card per WatchItem, keyed by media
 * id. Each item builds a focus modifier from the row's kind and position, remembers a click
 * handler, then draws either an UpdateCard or a CaptionedPoster with a picked mark on top.
 * Selection and edit mode arrive as State holders and are read during composition, so changes to
 * either recompose the items.
 */
package com.alrelia.tv.ui.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.WatchItem
import com.alrelia.tv.ui.components.CaptionedPoster
import com.alrelia.tv.ui.components.entersAt
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvSpace

// Draws one Watchlist media row as a horizontal poster strip; the card style,
// caption and focus IDs depend on the row kind.
@Composable
private fun LazyItemScope.WatchlistRowContent(
    list: List<WatchItem>,
    kind: Kind,
    top: Boolean,
    picked: State<Set<String>>,
    editing: State<Boolean>,
    firstTitle: FocusRequester,
    head: FocusRequester,
    vm: WatchlistViewModel,
    now: Long,
    onTransfer: (MediaDetail, Resource, Int) -> Unit,
    onOpen: (Media) -> Unit,
    poster: (path: String?, size: String) -> String,
) {
    LazyRow(
        // Only the top strip enters focus at its first title.
        modifier = if (top) Modifier.entersAt(firstTitle) else Modifier,
        contentPadding = PaddingValues(horizontal = TvSpace.safeH),
        horizontalArrangement = Arrangement.spacedBy(if (kind == Kind.Update) 16.dp else 18.dp),
    ) {
        // Media ids must be unique within one row, because LazyRow throws on duplicate keys.
        // Stable keys keep item state tied to the media when the list reorders.
        items(list.size, key = { list[it].media.id }) { index ->
            val item = list[index]
            val mediaId = item.media.id
            // The kind prefix keeps the same media shown in two rows from sharing a test tag or
            // focus id.
            val stableId = "${kind.tag}-$mediaId"
            // This uses an identity check against the list's head, so only the exact first object
            // is marked. The list is never empty here, since items only run when size > 0.
            val first = top && item === list.first()
            val firstModifier = Modifier
                .testTag(stableId)
                .remembered(vm.focus, stableId, first)
                .then(if (first) Modifier.focusRequester(firstTitle) else Modifier)
            // Items of the top strip move focus up to the header.
            val focusModifier = if (top) {
                firstModifier.moveFocusOn(Key.DirectionUp, head)
            } else {
                firstModifier
            }
            // Reading picked.value here makes each item recompose when the selection set changes.
            val isPicked = item.media.id in picked.value
            // The key is the editing State holder rather than its value, so toggling edit mode
            // does not rebuild the handler. A new item instance or new callbacks will rebuild it.
            val onClick = remember(editing, vm, mediaId, kind, onTransfer, onOpen, item) {
                WatchlistItemClick(
                    item, kind, id = item.media.id, editing = editing,
                    vm = vm, onTransfer = onTransfer, onOpen = onOpen,
                )
            }
            if (kind == Kind.Update) {
                // Update cards take the picked flag directly and draw their own state. The other
                // kinds get the Box overlay below.
                UpdateCard(
                    item = item,
                    imageUrl = poster(item.media.posterPath, "w185"),
                    now = now,
                    editing = editing.value,
                    picked = isPicked,
                    onClick = onClick,
                    modifier = focusModifier,
                )
            } else {
                // The Box exposes the picked state as selected semantics and gives the mark a
                // corner to align to.
                Box(
                    modifier = Modifier.semantics { selected = isPicked },
                    contentAlignment = Alignment.TopStart,
                ) {
                    CaptionedPoster(
                        media = item.media,
                        imageUrl = poster(item.media.posterPath, "w342"),
                        caption = if (kind == Kind.Ready) {
                            "${item.versions} 个版本"
                        } else {
                            "${item.media.requestCount} 人想看"
                        },
                        onClick = onClick,
                        modifier = focusModifier,
                        width = RowPosterWidth,
                        dim = kind == Kind.Waiting,
                    )
                    // The mark only shows in edit mode, so a selection kept after editing ends
                    // draws nothing.
                    if (editing.value && isPicked) {
                        PickedMark(Modifier.align(Alignment.TopEnd).padding(6.dp))
                    }
                }
            }
        }
    }
}
