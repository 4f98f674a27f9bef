/*
 * Renders one row of a lazy list of media versions by index: an optional group caption, the
 * version card beside its files key, and, when the resource bundles a non-empty collection, the
 * pack titles underneath. Per-item focus requesters tie these together, so the card goes DOWN into
 * the titles and the titles know the card for the way back. The files key links UP and DOWN to the
 * files keys of neighbouring rows, found by resource id in keys. Season and content summaries are
 * read from State values, so a change to either recomposes the row.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.display.VersionContentsSummary
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.theme.TvText

/** Item content per version row: its card, its files key and, when it bundles a collection, its pack titles. */
private class VersionItemContent(
    private val items: List<VersionRow>,
    private val side: Modifier,
    private val onOpen: (MediaRef) -> Unit,
    private val vm: DetailViewModel,
    private val passing: PassingTitles,
    private val media: Media,
    private val episodes: Int,
    private val aired: Int?,
    private val best: String,
    private val onTransfer: TransferSubmit,
    private val detail: MediaDetail?,
    private val seasonState: State<Int?>,
    private val rows: List<VersionRow>,
    private val keys: Map<String, FocusRequester>,
    private val focusManager: FocusManager,
    private val contentSummariesState: State<Map<String, VersionContentsSummary>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The same index is used against rows below for UP and DOWN links, so these links match
        // the displayed neighbours only when items and rows share order.
        val row = items[index]
        val r = row.resource
        val isBest = r.id == best
        // An empty collection becomes null, so one null check decides both the card's DOWN link
        // and whether PackTitles is drawn.
        val collection = r.collection?.takeIf { it.isNotEmpty() }
        // Both requesters are remembered so they survive recomposition; cardReq is also handed to
        // PackTitles as its way back up.
        val titlesReq = remember { FocusRequester() }
        val cardReq = remember { FocusRequester() }
        Column(
            side.widthIn(max = 900.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (row.group.isNotEmpty()) Text(row.group, style = TvText.caption)
            // Min intrinsic height lets the files key's fillMaxHeight match the card's height
            // instead of expanding without bound.
            Row(
                Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Null when no summary has been stored for this resource id yet; it is passed to
                // VersionCard unchanged.
                val summary = contentSummariesState.value[r.id]
                val lines = versionLines(
                    r,
                    media.id,
                    // The season only applies to series.
                    seasonState.value.takeIf { media.kind == "tv" },
                    episodes,
                    aired,
                )
                val fileCard = Modifier
                    .weight(1f)
                    .focusRequester(cardReq)
                    .then(
                        // DOWN from the card moves into the collection row.
                        if (collection != null) {
                            Modifier.moveFocusOn(androidx.compose.ui.input.key.Key.DirectionDown, titlesReq)
                        } else {
                            Modifier
                        },
                    )
                val submit =
                    remember(onTransfer, detail, row, seasonState) {
                        VersionTransferAction(onTransfer, detail, row, seasonState)
                    }
                VersionCard(lines, r, isBest, submit, vm.focus, fileCard, summary = summary)
                // At index 0, getOrNull(-1) yields null, so the first row gets no UP link and the
                // last gets no DOWN link; a neighbour whose id is missing from keys also yields
                // null.
                val upKey = rows.getOrNull(index - 1)?.resource?.id?.let(keys::get)
                val downKey = rows.getOrNull(index + 1)?.resource?.id?.let(keys::get)
                // Files cell: UP moves to the previous version's files key, DOWN to the next
                // one (past the pack titles).
                val files =
                    remember(vm, r.id) { VersionFocusAction(vm, r.id) }
                // This requester, registered in keys under r.id, is what neighbouring rows look up
                // for their UP and DOWN moves.
                val fileKeyMod = keys[r.id]?.let { Modifier.focusRequester(it) } ?: Modifier
                FilesKey(
                    r.id,
                    files,
                    vm.focus,
                    Modifier
                        .width(96.dp)
                        .fillMaxHeight()
                        .then(fileKeyMod)
                        .then(
                            if (downKey != null) {
                                downPastTitles(
                                    Modifier.moveFocusOn(androidx.compose.ui.input.key.Key.DirectionDown, downKey),
                                    passing,
                                    focusManager,
                                )
                            } else {
                                Modifier
                            },
                        )
                        .then(
                            if (upKey != null) {
                                Modifier.moveFocusOn(androidx.compose.ui.input.key.Key.DirectionUp, upKey)
                            } else {
                                Modifier
                            },
                        ),
                )
            }
            // Pack titles of a version that bundles a collection; reached by DOWN from the card.
            if (collection != null) {
                // Remembered per passing, so the same open action is reused across recompositions
                // of this row.
                val openAction = remember(passing) { PackOpenAction(passing) }
                PackTitles(r, collection, onOpen, vm.focus, titlesReq, downRequester = cardReq, open = openAction)
            }
        }
    }
}
