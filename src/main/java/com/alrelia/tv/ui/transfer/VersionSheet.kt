/*
 * Shows a modal sheet on the right edge, driven by the state flow of a TransferEntry. It renders
 * nothing while idle, a loading line while versions load, an error with a dismiss button, or a
 * list of versions to choose from. VersionSheet observes the state and picks the branch. Versions
 * lays out the rows for a Choosing state and passes the picked resource to entry.choose together
 * with onTransfer. Back presses and the error button both end in entry.dismiss, and focus is kept
 * inside the sheet while it is shown.
 */
package com.alrelia.tv.ui.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.seasonTab
import com.alrelia.tv.core.display.bestVersion
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.detail.QualitySquare
import com.alrelia.tv.ui.detail.VersionHeadline
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

/** Side sheet for picking the version of a title to transfer. Renders nothing while the
 *  [entry] is idle. */
@Composable
fun VersionSheet(
  entry: TransferEntry,
  onTransfer: (MediaDetail, Resource, season: Int?) -> Unit,
) {
  // Reading the flow as Compose state means every new state recomposes the sheet and can switch it
  // to another branch.
  val state by entry.state.collectAsState()
  // The early return comes before BackHandler, so back presses are only intercepted while the
  // sheet is visible.
  if (state == TransferEntry.State.Idle) return
  BackHandler(enabled = true, onBack = { entry.dismiss() })
  // Inside the sheet every focusable may take initial focus.
  CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
  Box(
    Modifier
      .fillMaxSize()
      .background(Color(0x99000000)),
    contentAlignment = Alignment.CenterEnd,
  ) {
    Column(
      Modifier
        .width(500.dp).fillMaxHeight().background(TvColor.card)
        .padding(horizontal = 28.dp, vertical = TvSpace.safeV + 12.dp)
        // Focus cannot leave the sheet.
        .focusProperties { onExit = { cancelFocusChange() } }
        .focusGroup(),
      verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
    ) {
      // Capturing the delegated state in a local lets the Failed and Choosing branches smart-cast
      // it and read its fields.
      when (val current = state) {
        TransferEntry.State.Idle -> {}
        TransferEntry.State.Loading -> {
          // The loading text holds focus while the versions load.
          val claim = remember { FocusRequester() }
          // Each branch remembers its own requester and hands it to OverlayFocus, so a state
          // change gives the new content its own focus target.
          OverlayFocus(claim)
          Box(Modifier.testTag("sheet-loading").focusRequester(claim).initialFocus().focusable(), Alignment.TopStart) {
            Text("正在读取版本…", style = TvText.body)
          }
        }
        // Show the error; the button dismisses the sheet.
        is TransferEntry.State.Failed -> {
          val claim = remember { FocusRequester() }
          OverlayFocus(claim)
          Text(current.message, style = TvText.body)
          // The button carries the branch's requester, so focus lands on it rather than on the
          // message text.
          TvButton("知道了", { entry.dismiss() },
            Modifier.focusRequester(claim).initialFocus())
        }
        is TransferEntry.State.Choosing -> {
          Versions(entry, current, onTransfer)
        }
      }
    }
  }
  } // AlwaysAutoFocus
}

/** The version list of one resolved title: caption, then one row per version. The recommended
 *  row is preselected and gets focus first. */
@Composable
private fun Versions(
  entry: TransferEntry,
  choosing: TransferEntry.State.Choosing,
  onTransfer: (MediaDetail, Resource, season: Int?) -> Unit,
) {
  // Recommended version, or the first one if none is recommended.
  val best = bestVersion(choosing.versions, choosing.detail.media.kind == "tv")
    ?: choosing.versions.first().id
  val detail = choosing.detail
  // Episode counts of the chosen season.
  val tab = seasonTab(detail, choosing.season)
  // With no tab for the chosen season, the episode count falls back to 0 and aired to null before
  // both go to versionLines.
  val episodes = tab?.episodeCount ?: 0
  val aired = tab?.aired
  // Start scrolled to the recommended row.
  val state = rememberLazyListState(
    maxOf(choosing.versions.indexOfFirst { it.id == best }, 0),
  )
  // Rows composed right now, resource id → the requester to land focus on.
  val shownRows = remember { HashMap<String, FocusRequester>() }
  // Focus the recommended row, else the first visible row that accepts focus.
  val tryFocusBest = remember(shownRows, best, state) {
    {
      // This tries the recommended row first, then the visible items in layout order, and stops at
      // the first requester that accepts. The result is whether any focus landed. For example, if
      // the recommended row has been scrolled out and disposed, shownRows has no entry for it, so
      // the first visible row that accepts focus gets it.
      shownRows[best]?.tryFocus() == true ||
        state.layoutInfo.visibleItemsInfo.any { shownRows[it.key]?.tryFocus() == true }
    }
  }
  // OverlayFocus gets the lambda rather than a single requester, because which row can take focus
  // depends on what is composed at the time.
  OverlayFocus(tryFocusBest)
  Text("选择版本", style = TvText.formTitle.copy(fontFamily = atomSerif))
  // When the caption is empty, its line is left out entirely instead of showing a blank Text.
  if (choosing.caption.isNotEmpty()) {
    Text(choosing.caption, Modifier.testTag("sheet-caption"), style = TvText.meta)
  }
  LazyColumn(
    state = state,
    verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
  ) {
    // Keying by resource id makes the visibleItemsInfo keys match the shownRows keys. The ids must
    // be unique, since LazyColumn rejects duplicate keys.
    itemsIndexed(choosing.versions, key = { _, v -> v.id }) { _, r ->
      val lines = versionLines(r, detail.media.id, choosing.season, episodes, aired)
      val rec = r.id == best
      val focus = remember { FocusRequester() }
      DisposableEffect(r.id) {
        shownRows[r.id] = focus
        // The identity check stops an old requester's disposal from removing a newer requester
        // already registered under the same id.
        onDispose { if (shownRows[r.id] === focus) shownRows.remove(r.id) }
      }
      // onTransfer goes to entry.choose instead of being called here, so TransferEntry decides
      // whether and when the transfer starts.
      FocusTile({ entry.choose(r, onTransfer) },
        Modifier.fillMaxWidth().testTag("sheet-${r.id}").focusRequester(focus).initialFocus(rec),
        focusedScale = 1.02f) {
        Row(
          Modifier
            .fillMaxWidth()
            .background(TvColor.raised, shape = tileShape)
            .padding(12.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
          QualitySquare(lines, 72.dp)
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            VersionHeadline(lines, rec)
            // Non-empty details joined on one line.
            val parts = listOf(lines.languages, lines.size, lines.scope).filter { s -> s.isNotEmpty() }.joinToString(" · ")
            Text(parts, style = TvText.meta, maxLines = 2, overflow = TextOverflow.Ellipsis)
          }
        }
      }
    }
  }
}
