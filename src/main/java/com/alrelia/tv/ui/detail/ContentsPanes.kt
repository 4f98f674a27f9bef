/*
 * The two-pane listing of a version's contents inside VersionFilesSheet. The left pane lists the
 * groups (label and count); the opened season group also shows its headline and an episode grid
 * of nine cells a row. The right pane is a tree of PaneRow rows for the opened group: episodes and
 * runs of missing episodes for a season, folders and files for the other groups, headed by the
 * group's naming pattern when it has one. Focusing a group opens it; → enters the tree at the row
 * last focused there, ← from the tree returns to the opened group. A focused tree row frames its
 * episodes in the grid, and the left pane scrolls the framed cells or the focused group into
 * view. The quota line closes the listing.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.ContentGroup
import com.alrelia.tv.core.api.NamePattern
import com.alrelia.tv.core.api.VersionContents
import com.alrelia.tv.core.display.GridCell
import com.alrelia.tv.core.display.episodeLabel
import com.alrelia.tv.core.display.fileSizeText
import com.alrelia.tv.core.display.filePath
import com.alrelia.tv.core.display.gridCells
import com.alrelia.tv.core.display.groupLabel
import com.alrelia.tv.core.display.missingText
import com.alrelia.tv.core.display.openingGroup
import com.alrelia.tv.core.display.paneCount
import com.alrelia.tv.core.display.seasonHeadline
import com.alrelia.tv.core.display.subtitleLangs
import com.alrelia.tv.core.display.viewsText
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText
import java.util.HashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Height of one episode cell in the grid. */
internal val CellHeight = 32.dp

/** Gap between grid cells, across and down. */
internal val CellGap = 6.dp

/** How far a frame around framed cells reaches past their edges. */
internal val FrameReach = 3.dp

/** Episodes in one grid row. */
private const val GRID_ROW = 9

/** Width of the left pane: nine 32dp cells and their eight gaps. */
private val LeftWidth = 32.dp * GRID_ROW + CellGap * (GRID_ROW - 1)

/** Shape of the tree rows and the pattern line. */
internal val RowShape = RoundedCornerShape(8.dp)

/** Style of the naming-pattern line. */
internal val PatternLine: TextStyle = TvText.meta.copy(color = TvColor.ink)

/** The episode-number slot of the pattern line: a gold pill holding its alternate text. */
internal val EpisodeNumber: Map<String, InlineTextContent> = mapOf(
    "episode-number" to InlineTextContent(
        Placeholder(2.6.em, 1.4.em, PlaceholderVerticalAlign.TextCenter),
    ) { alt ->
        Box(
            Modifier.fillMaxWidth().fillMaxHeight().background(TvColor.goldSoft, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(alt, style = TvText.badge)
        }
    },
)

/**
 * Both panes of one listing. [focusOnCreate] takes focus when the panes appear (the tree's first
 * row does when it cannot); [treeFocusRequester] lands on the tree row to enter at.
 */
@Composable
internal fun ContentsPanes(
    contents: VersionContents,
    season: Int?,
    focusOnCreate: FocusRequester,
    treeFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val groups = contents.groups
    // The group whose tree is shown: the chosen season's group first.
    var opened by remember(contents) { mutableIntStateOf(openingGroup(groups, season)) }
    // The tree row last focused, so → comes back to it.
    var treeKey by remember(contents) { mutableStateOf<String?>(null) }
    // Cells framed by the focused tree row, and the focused group row.
    var framed by remember(contents) { mutableStateOf<IntRange?>(null) }
    var onGroup by remember(contents) { mutableStateOf<Int?>(null) }
    var startOnFirst by remember { mutableStateOf(false) }
    val current = remember { FocusRequester() }
    val shown = remember { HashMap<String, FocusRequester>() }
    val places = remember(contents) { LeftPlaces(groups.size) }
    val leftScroll = rememberScrollState()
    val density = LocalDensity.current

    val group = groups[opened.coerceIn(0, groups.size - 1)]
    val rows = remember(contents, opened) { paneRows(group, opened) }
    val entryKey = treeKey?.takeIf { k -> rows.any { it.key == k } } ?: rows.firstOrNull()?.key
    val frame: (IntRange?, Boolean) -> Unit = { range, on ->
        if (range != null) {
            if (on) framed = range else if (framed == range) framed = null
        }
    }

    OverlayFocus { focusOnCreate.tryFocus() || treeFocusRequester.tryFocus() }
    LaunchedEffect(Unit) {
        // Without the transfer button, the tree's first row takes focus instead.
        if (!focusOnCreate.tryFocus()) startOnFirst = true
    }
    LaunchedEffect(framed, onGroup, places.cellsTop) {
        places.target(framed, onGroup, leftScroll, density)?.let { leftScroll.animateScrollTo(it) }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Left pane: the groups, and the opened season's headline and grid.
            Column(
                Modifier.width(LeftWidth).fillMaxHeight().verticalScroll(leftScroll),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                groups.forEachIndexed { i, g ->
                    Column(
                        Modifier.onGloballyPositioned {
                            places.groupBottoms[i] = it.positionInParent().y + it.size.height
                        },
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        GroupRow(
                            g, i == opened,
                            Modifier
                                .testTag("contents-group-$i")
                                .then(if (i == opened) Modifier.focusRequester(current) else Modifier)
                                .moveFocusOn(Key.DirectionRight, treeFocusRequester)
                                .onFocusChanged {
                                    if (it.isFocused) {
                                        onGroup = i
                                        opened = i
                                    } else if (onGroup == i) {
                                        onGroup = null
                                    }
                                },
                            onClick = { treeFocusRequester.tryFocus() },
                        )
                        if (i == opened && g.kind == "season") {
                            val headline = seasonHeadline(g)
                            if (headline.isNotEmpty()) {
                                Text(headline, Modifier.testTag("contents-headline"), style = TvText.caption)
                            }
                            EpisodeGrid(
                                gridCells(g), framed,
                                Modifier.onGloballyPositioned { places.cellsTop = it.positionInParent().y },
                            )
                        }
                    }
                }
            }
            // Right pane: the opened group's tree.
            LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                group.pattern?.let { pattern ->
                    item(key = "pattern") { PatternLineContent(pattern)(this) }
                }
                items(
                    rows.size,
                    key = ItemsIndexedKey({ _, row -> row.key }, rows),
                    contentType = ItemsIndexedNull(rows),
                ) { i ->
                    val entry = rows[i].key == entryKey
                    Box(if (entry) Modifier.focusRequester(treeFocusRequester) else Modifier) {
                        ItemsIndexedContent(rows, shown, frame, group, current, { treeKey = it }, startOnFirst)(this@items, i)
                    }
                }
            }
        }
        // 配额注脚
        val views = viewsText(contents.views)
        if (views.isNotEmpty()) Text(views, Modifier.testTag("contents-views"), style = TvText.caption)
    }
}

/** One group of the left pane: its label and count; [open] marks the group the tree shows. */
@Composable
private fun GroupRow(g: ContentGroup, open: Boolean, modifier: Modifier, onClick: () -> Unit) {
    FocusTile(onClick, modifier.fillMaxWidth(), RowShape, 1f, false) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    when { focused -> TvColor.focus; open -> TvColor.goldSoft; else -> TvColor.ghost },
                    tileShape,
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val fg = if (focused) TvColor.onFocus else TvColor.ink
            Text(groupLabel(g), Modifier.weight(1f), style = TvText.body, color = fg, maxLines = 1)
            Text(paneCount(g), style = TvText.meta, color = if (focused) TvColor.onFocus else TvColor.ink70, maxLines = 1)
        }
    }
}

/** The episode grid, nine cells a row; [framed] cells get a frame. */
@Composable
private fun EpisodeGrid(cells: List<GridCell>, framed: IntRange?, modifier: Modifier) {
    Column(modifier.testTag("contents-grid"), verticalArrangement = Arrangement.spacedBy(CellGap)) {
        cells.chunked(GRID_ROW).forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(CellGap)) {
                line.forEach { cell ->
                    val (fill, fg) = when (cell.state) {
                        GridCell.State.Have -> TvColor.goldSoft to TvColor.goldBright
                        GridCell.State.Missing -> TvColor.danger.copy(alpha = 0.2f) to TvColor.danger
                        GridCell.State.Unaired -> Color.Transparent to TvColor.ink45
                        GridCell.State.Absent -> TvColor.ghost to TvColor.ink45
                    }
                    val inFrame = framed != null && cell.n in framed
                    Box(
                        Modifier
                            .width(32.dp)
                            .height(CellHeight)
                            .testTag("contents-cell-${cell.n}")
                            .then(if (inFrame) Modifier.border(2.dp, TvColor.focus, RoundedCornerShape(6.dp)) else Modifier)
                            .background(fill, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("${cell.n}", style = TvText.badge.copy(color = fg), maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The tree rows of group [g] (the [index]th): a season's episodes in number order with each run
 * of missing episodes as one row among them; otherwise its folders, then its files. A group with
 * nothing listed gets one row saying so.
 */
internal fun paneRows(g: ContentGroup, index: Int): List<PaneRow> {
    val rows = if (g.kind == "season") {
        val episodes = g.episodes.map { e ->
            PaneRow(
                key = "g$index-ep-${e.from}",
                tag = "contents-ep-${e.from}",
                label = episodeLabel(e),
                meta = subtitleLangs(e.subtitles),
                end = e.files.sumOf { it.size }.takeIf { it > 0 }?.let(::fileSizeText) ?: "",
                names = e.files.map { Name(filePath(it), it.odd) },
                range = e.from..e.to,
            )
        }
        // Consecutive missing numbers make one run: [3, 4, 7] gives 3–4 and 7.
        val runs = mutableListOf<IntRange>()
        for (n in g.missing.toSortedSet()) {
            val last = runs.lastOrNull()
            if (last != null && n == last.last + 1) runs[runs.size - 1] = last.first..n else runs += n..n
        }
        val missing = runs.map { run ->
            PaneRow(
                key = "g$index-missing-${run.first}",
                tag = "contents-missing-${run.first}",
                label = missingText(run.toList()),
                range = run,
                missing = true,
            )
        }
        (episodes + missing).sortedBy { it.range!!.first }
    } else {
        g.folders.mapIndexed { i, f ->
            PaneRow(
                key = "g$index-folder-$i",
                tag = "contents-folder-$i",
                label = "${f.name} /",
                meta = if (f.listed) "" else "未展开",
                wrapLabel = true,
            )
        } + g.files.mapIndexed { i, f ->
            PaneRow(
                key = "g$index-file-$i",
                tag = "contents-file-$i",
                label = filePath(f),
                meta = f.lang,
                end = if (f.size > 0) fileSizeText(f.size) else "",
                wrapLabel = true,
            )
        }
    }
    return rows.ifEmpty {
        listOf(PaneRow(key = "g$index-none", tag = "contents-none", label = "这个分组没有列出文件", missing = true))
    }
}

/**
 * One tree row: label, meta and end on one line. A [flat] row lists only its odd names (the
 * files that break the pattern); a row of a season without a pattern lists every name under its
 * label. Focus frames the row's episodes in the grid.
 */
@Composable
private fun PaneRowItem(row: PaneRow, flat: Boolean, modifier: Modifier, frame: (IntRange?, Boolean) -> Unit) {
    val names = if (flat) row.names.filter { it.odd } else row.names
    FocusTile(
        onClick = {},
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .onFocusChanged { frame(row.range, it.isFocused) },
        shape = RowShape,
        focusedScale = 1f,
        border = false,
    ) { focused ->
        val fg = when { focused -> TvColor.onFocus; row.missing -> TvColor.danger; else -> TvColor.ink }
        val dim = if (focused) TvColor.onFocus else TvColor.ink70
        Column(
            Modifier
                .fillMaxWidth()
                .background(if (focused) TvColor.focus else Color.Transparent, tileShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    row.label,
                    Modifier.weight(1f, fill = false),
                    style = TvText.body,
                    color = fg,
                    maxLines = if (row.wrapLabel) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (row.meta.isNotEmpty()) Text(row.meta, style = TvText.meta, color = dim, maxLines = 1)
                Spacer(Modifier.weight(1f))
                if (row.end.isNotEmpty()) Text(row.end, style = TvText.meta, color = dim, maxLines = 1)
            }
            names.forEach { name ->
                Text(
                    name.text,
                    style = TvText.caption,
                    color = if (focused) TvColor.onFocus else if (name.odd) TvColor.warning else TvColor.ink70,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Turns a key function of index and item into a lookup by index alone, which fails if the index is
 * out of range.
 */
private fun <T> ItemsIndexedKey(key: (Int, T) -> Any, items: List<T>): (Int) -> Any = { key(it, items[it]) }

// Default content type for indexed items: every item shares the null type.
private fun <T> ItemsIndexedNull(items: List<T>): (Int) -> Any? = { items[it]; null }

/*
 * Holds measured positions of the left pane and turns a focused place into a scroll offset. The
 * pane fills cellsTop and groupBottoms as it measures. The target method then reads them together
 * with the scroll state and returns where to scroll, or null to leave the scroll as it is.
 */
/**
 * Measured positions in the left pane used to scroll focus into view.
 * [cellsTop] is the first grid row's y inside the pane (negative until
 * measured); [groupBottoms] holds each group's bottom.
 */
private class LeftPlaces(groups: Int) {
    val groupBottoms = FloatArray(groups)
    var cellsTop = -1f

    /**
     * Scroll value that brings a focused place into view: a framed cell range
     * (null when it is already fully visible) or the bottom of group [onGroup].
     * Null also when the place is unknown.
     */
    fun target(framed: IntRange?, onGroup: Int?, scroll: ScrollState, density: Density): Int? {
        val viewport = scroll.viewportSize
        val wanted = if (framed != null) {
            if (cellsTop < 0f) return null  // cells not measured yet
            with(density) {
                val rowStep = (CellHeight + CellGap).toPx()
                // nine cells per grid row
                val top = cellsTop + rowStep * ((framed.first - 1).coerceAtLeast(0) / GRID_ROW) -
                        FrameReach.toPx()
                val bottom = cellsTop + rowStep * ((framed.last - 1).coerceAtLeast(0) / GRID_ROW) +
                        CellHeight.toPx() + FrameReach.toPx()
                when {
                    top < scroll.value -> top
                    bottom > scroll.value + viewport -> min(top, bottom - viewport)
                    else -> return null
                }
            }
        } else {
            val bottom = onGroup?.let { groupBottoms.getOrElse(it) { 0f } } ?: return null
            max(0f, bottom - viewport)
        }
        // Rounding away from the current offset means a fractional target still reveals the whole
        // place.
        return if (wanted < scroll.value) floor(wanted).toInt() else ceil(wanted).toInt()
    }
}

/** One navigable line of a pane. */
internal data class PaneRow(
    val key: String,
    val tag: String,
    val label: String,
    val meta: String = "",
    val end: String = "",
    val names: List<Name> = emptyList(),
    val range: IntRange? = null,
    val missing: Boolean = false,
    val wrapLabel: Boolean = false,
)

/** A piece of a row's name, with its alternation flag. */
internal data class Name(val text: String, val odd: Boolean)

/*
 * Draws one tree-pane row per index and keeps the shared requester map in step with what is
 * composed, so other code can look up a visible row by its key.
 */
/**
 * Item content for the tree pane's rows: each row registers its FocusRequester in [shown] while
 * composed, moves focus left to [current], reports its key through [onKeyFocused] when focused, and
 * releases its frame on dispose.
 */
private class ItemsIndexedContent(
    private val items: List<PaneRow>,
    private val shown: HashMap<String, FocusRequester>,
    private val frame: (IntRange?, Boolean) -> Unit,
    private val group: ContentGroup,
    private val current: FocusRequester,
    private val onKeyFocused: (String) -> Unit,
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
        val requester = remember { FocusRequester() }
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
                .onFocusChanged { if (it.hasFocus) onKeyFocused(row.key) }
                .initialFocus(index == 0 && startOnFirst),
            frame,
        )
    }
}

/*
 * Renders one lazy-list row showing a naming pattern, with the episode number drawn as inline
 * content between the pattern's prefix and suffix.
 */
/**
 * The pattern row: "文件名　" and the prefix, the episode number as inline content, then the
 * suffix.
 */
private class PatternLineContent(
    private val pattern: NamePattern,
) {
    /**
     * The scope parameter is not read; the row fills the list width by its own modifier.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val text =
            androidx.compose.ui.text.buildAnnotatedString {
                // The ideographic space separates the label from the prefix.
                append("文件名\u3000${pattern.prefix}")
                // The id ties this slot to the EpisodeNumber inline content passed to Text below.
                appendInlineContent("episode-number", "集号")
                append(pattern.suffix)
            }
        // Padding before the background leaves a 6dp gap under each row; padding after it insets
        // the text inside the tinted shape.
        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp)
                    .background(Color(0x0AFFFFFF), RowShape)
                    .padding(
                        horizontal = 10.dp,
                        vertical = 8.dp,
                    ).testTag("contents-pattern"),
            style = PatternLine,
            inlineContent = EpisodeNumber,
        )
    }
}
