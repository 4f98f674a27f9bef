/*
 * Shows one title's detail page on a TV screen, driven by a DetailViewModel's state flows.
 * DetailScreen shows a loading message, a retry message or DetailBody, depending on the view
 * model's state. DetailBody collects the remaining flows and builds a scrolling column: top block,
 * credits, version header, season tabs, filter rows, version rows and similar titles. Sheets and
 * the full-text overview are stacked above that column in the same Box. Two pieces of state link
 * the overview and its full view: overviewFull opens the full view, and restoreOverview returns
 * focus to the overview tile after the full view closes. FullOverview keeps focus on its close
 * button, and ↑/↓ on that button scroll the text.
 */
package com.alrelia.tv.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.core.catalogue.seasonTab
import com.alrelia.tv.core.catalogue.seasonTabs
import com.alrelia.tv.core.display.FilterRow
import com.alrelia.tv.core.display.bestVersion
import com.alrelia.tv.core.display.filterRows
import com.alrelia.tv.core.display.orderedCredits
import com.alrelia.tv.core.display.parseTint
import com.alrelia.tv.core.display.similarFilters
import com.alrelia.tv.ui.components.Backdrop
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.entersAt
import com.alrelia.tv.ui.components.entersRowAt
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.refocusWhenLost
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif
import com.alrelia.tv.ui.transfer.VersionSheet

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import com.alrelia.tv.core.catalogue.SeasonTab
import com.alrelia.tv.core.display.FilterChip
import com.alrelia.tv.core.display.VersionContentsSummary
import com.alrelia.tv.core.display.mediaFacts
import com.alrelia.tv.core.display.qualityTags
import com.alrelia.tv.core.display.ratingText
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.ui.components.Chip
import com.alrelia.tv.ui.components.Poster
import com.alrelia.tv.ui.components.moveFocusOn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Backdrop dim once the list has scrolled off the top. */
private const val SCROLLED_DIM = 0.7f

/** Poster width in the similar-titles strip. */
internal val SimilarPosterWidth = 120.dp

/** Scroll step of the full overview text. */
private val OverviewStep = 128.dp

/** Overview text block width. */
private val TextWidth = 640.dp

/** Minimum width of a filter row's name column. */
private val FilterNameWidth = 64.dp

/** Detail page of a title. */
@Composable
fun DetailScreen(
    vm: DetailViewModel,
    imageUrl: (String?, String) -> String,
    animate: Boolean,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onPerson: (Long) -> Unit,
    onOpen: (String) -> Unit,
    onLibrary: (LibraryFilters) -> Unit,
    onSignIn: () -> Unit,
    onVip: () -> Unit,
) {
    // Collecting the flow recomposes this screen on every new state, and the when below shows
    // exactly one of the three branches.
    val screenState by vm.state.collectAsState()
    val pad = Modifier.padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV)
    // Binding the state to s lets the compiler smart-cast it, so each branch can read
    // Failed.message or Ready.detail directly.
    when (val s = screenState) {
        DetailViewModel.State.Loading -> Message("正在加载…", pad)
        is DetailViewModel.State.Failed ->
            ErrorRetry(s.message, vm::load, pad, true)
        is DetailViewModel.State.Ready ->
            DetailBody(
                vm, s.detail, imageUrl, animate, onTransfer,
                onPerson, onOpen, onLibrary, onSignIn, onVip,
            )
    }
}

/**
 * Collects each view-model flow as Compose state, so any emission recomposes only what reads that
 * value. Derived lists are kept in remember blocks keyed on their inputs.
 */
@Composable
private fun DetailBody(
    model: DetailViewModel,
    detail: MediaDetail,
    imageUrl: (String?, String) -> String,
    animate: Boolean,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onPerson: (Long) -> Unit,
    onOpen: (String) -> Unit,
    onLibrary: (LibraryFilters) -> Unit,
    onSignIn: () -> Unit,
    onVip: () -> Unit,
) {
    val season by model.season.collectAsState()
    val filter by model.filter.collectAsState()
    val contentSummaries by model.contentSummaries.collectAsState()
    val similar by model.similar.collectAsState()
    val watched by model.watched.collectAsState()
    val notice by model.notice.collectAsState()
    val reportOpen by model.reportOpen.collectAsState()
    val reportNotice by model.reportNotice.collectAsState()
    val media = detail.media
    // When the detail has no resources at all, the credits, header, tabs, filters and version rows
    // are all replaced by one NoVersions notice. The flag is also passed on to TopBlock.
    val unavailable = detail.resources.isEmpty()
    // Keyed on detail alone, so changing season or filter never rebuilds the tabs.
    val seasons = remember(detail) {
        seasonTabs(detail.seasons, detail.resources, media.id)
    }
    // Rebuilt whenever the detail, the selected season or the filter changes. rowFocus and best
    // are keyed on this list, so they are rebuilt with it.
    val rows = remember(detail, season, filter) { versionRows(detail, season, filter) }
    val filterRows = remember(detail, filter) {
        // TV titles carry no filter rows.
        if (media.kind == "tv") emptyList() else filterRows(detail.resources, filter)
    }
    // One focus handle per version row, keyed by resource id.
    val rowFocus = remember(rows) {
        // A new set of requesters is made each time rows changes. If two rows shared a resource
        // id, associate would keep only the requester for the last one.
        rows.associate { row -> row.resource.id to FocusRequester() }
    }
    /** Flags focus moves made by [downPastTitles]. */
    val titleBlocks = remember { PassingTitles() }
    // Handed to every version row so its ↓ handling can move focus through this manager.
    val focusManager = LocalFocusManager.current
    val best = remember(rows) {
        // The second argument is true only for TV titles, so the same rows can be ranked two ways.
        bestVersion(rows.map { it.resource }, media.kind == "tv")
    }
    // Credits in display order, computed once per detail.
    val credits = remember(detail) { orderedCredits(detail.credits) }
    // Holds the latest onSignIn. It is read here during composition and passed on to TopBlock and
    // VersionFilesSheet.
    val signIn by rememberUpdatedState(onSignIn)
    /** True while the full-text overview is shown. */
    val overviewFull = rememberSaveable { mutableStateOf(false) }
    // Attached to the overview tile inside TopBlock, and requested once the full overview has
    // closed.
    val restoreOverviewFocus = remember { FocusRequester() }
    /** Set when the full overview closes, so focus goes back to the overview. */
    val restoreOverview = remember { mutableStateOf(false) }

    // Hand focus back to the overview one frame after the full view has closed.
    LaunchedEffect(restoreOverview.value) {
        // The effect restarts on every change of the flag. Resetting it to false first means the
        // next close flips it to true again and triggers the effect once more. The restart caused
        // by the reset itself does nothing.
        if (restoreOverview.value) {
            restoreOverview.value = false
            // requestFocus throws IllegalStateException when the requester is attached to no node,
            // for example when the top item has scrolled out of the lazy list. The catch makes
            // closing the overview never crash; focus then stays wherever it already is.
            try {
                restoreOverviewFocus.requestFocus()
            } catch (e: IllegalStateException) {
            }
        }
    }

    // Dim the backdrop once detail content has scrolled away from the top.
    val listState = rememberLazyListState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every pixel of
    // scrolling.
    val scrolledPastTop by remember {
        derivedStateOf {
            // Example: at index 0 with offset 0 this is false and the scrim target is 0. After
            // scrolling one pixel it is true and the target is 0.7.
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > 0
        }
    }
    // The raw target is passed straight to the backdrop when animation is off, so the scrim
    // switches at once.
    val dimTarget = if (scrolledPastTop) SCROLLED_DIM else 0f
    // Fades over 250 ms toward the target. If the target flips again partway through, the fade
    // runs from the current value.
    val dim by animateFloatAsState(
        targetValue = dimTarget,
        animationSpec = tween(250),
        label = "dim",
    )

    // Shared horizontal safe-area inset for blocks that do not pad themselves.
    val rowPad = Modifier.padding(horizontal = TvSpace.safeH)

    // Children are drawn in order: backdrop first, then the list, then the overlays. When focus is
    // lost inside the Box, the lambda asks model.focus to refocus.
    Box(Modifier.fillMaxSize().refocusWhenLost { model.focus.refocus() }) {
        Backdrop(
            imageUrl = imageUrl(media.backdropPath, "w1280"),
            color = parseTint(media.tint)?.let { Color(it) } ?: TvColor.defaultTint,
            modifier = Modifier.fillMaxSize(),
            // The dim animates only when [animate] is set; otherwise it jumps.
            scrimAlpha = if (animate) dim else dimTarget,
        )
        // focusRestorer sends focus back to the child that last had it when focus re-enters the
        // list.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().focusRestorer(),
            contentPadding = PaddingValues(vertical = TvSpace.safeV),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gapLg),
        ) {
            // Each block has a stable string key, so the list keeps item state and scroll position
            // when other blocks appear or vanish.
            item("top") {
                TopBlock(
                    rowPad, media, detail, restoreOverviewFocus, model, unavailable,
                    onTransfer, watched, reportOpen, season, reportNotice, notice,
                    onSignIn = signIn,
                    onReadOverview = { overviewFull.value = true },
                )
            }
            // Credits appear only when there are resources and at least one credit.
            if (!unavailable && credits.isNotEmpty()) {
                item("credits") {
                    CreditsRow(credits, imageUrl, onPerson, model.focus)
                }
            }
            if (unavailable) {
                item("none") { NoVersions(rowPad) }
            } else {
                item("versions-title") {
                    VersionsHeader(rowPad, media, rows, detail)
                }
                // Season tabs, TV titles only.
                if (media.kind == "tv" && seasons.isNotEmpty()) {
                    item("seasons") {
                        SeasonRow(seasons, season, model)
                    }
                }
                // Each key is built from row.field, so field names must be unique among the filter
                // rows. LazyColumn rejects duplicate keys at runtime.
                filterRows.forEach { row ->
                    item("filter-${row.field}") { VersionFilterRow(row, model) }
                }
                // An empty list here means the current season or filter matched nothing, even
                // though the title has resources.
                if (rows.isEmpty()) {
                    item("no-season", content = DetailVersionMessage(rowPad))
                } else {
                    // When seasonTab returns null, the episode count falls back to 0 and aired
                    // stays null.
                    val tab = seasonTab(detail, season)
                    val episodes = tab?.episodeCount ?: 0
                    val aired = tab?.aired
                    // Keyed by resource id, the same key as rowFocus, so ids must be unique within
                    // rows. The index and the full list let each row see its place in the list.
                    itemsIndexed(rows, key = { _, row -> row.resource.id }) { index, row ->
                        VersionRowItem(
                            index, row, rows, rowPad, model, onOpen, onTransfer, media, detail,
                            season, episodes, aired, best, contentSummaries,
                            keys = rowFocus,
                            passing = titleBlocks,
                            focusManager = focusManager,
                        )
                    }
                }
            }
            // The similar strip appears only when the flow has delivered at least one title.
            if (similar.isNotEmpty()) {
                item("similar") {
                    Similar(model, detail, similar, imageUrl, onOpen, onLibrary)
                }
            }
        }
        // Placed after the list so the sheet is drawn above it.
        VersionSheet(model.entry, onTransfer)
        // Composed only while overviewFull is true. BackHandler and OverlayFocus inside it are
        // therefore active only while the card is shown.
        if (overviewFull.value) {
            FullOverview(
                title = media.title,
                text = media.overview,
            ) {
                // Hides the card first. The next line then starts the effect that moves focus back
                // to the overview tile.
                overviewFull.value = false
                restoreOverview.value = true
            }
        }
        // The report and files sheets come last, so they are drawn above everything else in the
        // Box.
        TitleReportSheet(model)
        VersionFilesSheet(model, detail, season, signIn, onVip, onTransfer)
    }
}

/**
 * Moves focus down on a ↓ press, with [PassingTitles.on] set for the duration of the
 * move. Consumes the key only if focus actually moved.
 */
internal fun Modifier.downPastTitles(
    passing: PassingTitles,
    focusManager: FocusManager,
): Modifier = onPreviewKeyEvent { e ->
    if (e.key == Key.DirectionDown && e.type == KeyEventType.KeyDown) {
        // The flag is set before the move so that focus callbacks, which run synchronously inside
        // moveFocus, can see it. The finally block clears it even if moveFocus throws.
        passing.on = true
        try {
            // moveFocus returns true only if focus moved. That value becomes the handler's result,
            // so the key is consumed only when focus actually changed.
            focusManager.moveFocus(FocusDirection.Down)
        } finally {
            passing.on = false
        }
    } else {
        // Other keys, and the key-up of ↓, pass through unhandled.
        false
    }
}

/**
 * Rating and quality badges on one line; draws nothing when both are empty.
 */
@Composable
internal fun RatingLine(ratingText: String, quality: List<String>) {
    // Returns before emitting anything, so the line takes up no space.
    if (ratingText.isEmpty() && quality.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (ratingText.isNotEmpty()) {
            Text("★ $ratingText", color = TvColor.gold, style = TvText.meta.copy(fontWeight = FontWeight.Bold))
        }
        // This inner row is still emitted when only the rating is present; with no badges it is
        // empty.
        Row(Modifier.testTag("detail-quality"), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            quality.forEach { q ->
                Text(
                    q,
                    Modifier
                        .border(1.dp, TvColor.ink70, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    maxLines = 1,
                    style = TvText.caption.copy(color = TvColor.ink),
                )
            }
        }
    }
}

/**
 * Shows three lines of the overview inside a focus tile that opens the full text when clicked.
 */
@Composable
internal fun Overview(
    text: String,
    rowFocus: FocusRequester,
    onReadFull: () -> Unit,
) {
    // Reset whenever the text changes, and updated by onTextLayout. It starts false, so the tile
    // cannot take focus until a layout reports overflow. The width cap is TextWidth + 16 = 656 dp,
    // which leaves 640 dp for text after 8 dp of padding on each side.
    var truncated by remember(text) { mutableStateOf(false) }
    // Three lines, ellipsised; the tile only takes focus when the text is cut.
    FocusTile(
        onReadFull,
        Modifier
            .testTag("detail-overview")
            .focusRequester(rowFocus)
            // Pulled left so the text lines up with the title above it.
            .offset(x = (-8).dp)
            .widthIn(max = TextWidth + 16.dp)
            .focusProperties { canFocus = truncated },
        RoundedCornerShape(8.dp),
        1f,
        false,
    ) { focused ->
        Text(
            text,
            Modifier
                .background(
                    if (focused) TvColor.ghost else Color.Transparent,
                    shape = tileShape,
                )
                .padding(8.dp),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = TvText.body,
            onTextLayout = { truncated = it.hasVisualOverflow },
        )
    }
}

/**
 * Action buttons: a single watch button when nothing can be transferred, otherwise transfer, watch
 * and report.
 */
@Composable
internal fun Buttons(
    model: DetailViewModel,
    detail: MediaDetail,
    unavailable: Boolean,
    watched: Boolean,
    reported: Boolean,
    season: Int?,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onSignIn: () -> Unit,
) {
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Whichever primary button is shown gets the same test tag and the same focus key, so
        // focus memory survives a switch between the two layouts.
        val primary = Modifier.testTag("detail-primary")
            .remembered(model.focus, "detail-primary", true)
        // When nothing can be transferred, the only action is the watch toggle. It keeps the
        // primary modifier so the remembered focus lands on it.
        if (unavailable) {
            val primaryLabel =
                if (watched) "✓ 已想看"
                else "想看，上架提醒我"
            TvButton(
                text = primaryLabel,
                onClick = { model.toggleWatch(onSignIn) },
                modifier = primary,
                icon = if (watched) null else TvIcons.plus,
            )
        } else {
            // The transfer click reads model.filter.value at click time, not the collected state,
            // so it always starts with the filter current at that moment.
            TvButton(
                text = "转存",
                onClick = { model.entry.start(detail.media.id, season, detail, model.filter.value, onTransfer) },
                modifier = primary,
                icon = TvIcons.download,
            )
            val watchLabel =
                if (watched) "✓ 已想看"
                else "想看"
            // Each secondary button has its own focus key, so focus can come back to it after a
            // recomposition.
            val watch = Modifier.testTag("detail-watch")
                .remembered(model.focus, "detail-watch")
            TvButton(
                text = watchLabel,
                onClick = { model.toggleWatch(onSignIn) },
                modifier = watch,
                icon = if (watched) null else TvIcons.plus,
            )
            // Does nothing once feedback has been sent.
            val reportLabel =
                if (reported) "已反馈"
                else "反馈"
            val report = Modifier.testTag("detail-report")
                .remembered(model.focus, "detail-report")
            // The click is ignored once reported is true. dim marks the button as already used.
            TvButton(
                text = reportLabel,
                onClick = { if (!reported) model.openReport(onSignIn) },
                modifier = report,
                dim = reported,
            )
        }
    }
}

/**
 * One filter row: the field name on the left, its chips in a horizontal rail to the
 * right.
 */
@Composable
internal fun VersionFilterRow(row: FilterRow, model: DetailViewModel) {
    // One requester per filter row, kept across recompositions. It is shared by entersAt and every
    // chip in the row.
    val rowFocus = remember { FocusRequester() }
    Row(
        Modifier.padding(start = TvSpace.safeH),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Plain, non-focusable label.
        Text(
            row.name,
            Modifier.widthIn(min = FilterNameWidth).testTag("filter-${row.field}-name"),
            softWrap = false,
            style = TvText.caption,
        )
        // The rail's end padding lets the last chip scroll clear of the right safe-area edge.
        LazyRow(
            modifier = Modifier.entersAt(rowFocus),
            contentPadding = PaddingValues(top = 4.dp, end = TvSpace.safeH, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
        ) {
            // Chips are keyed by chip.key, so keys must be unique within a row.
            items(row.chips, key = { it.key }) { chip ->
                FilterChipItem(chip, row, model, rowFocus)
            }
        }
    }
}

/**
 * Dashed notice shown when there is no version to transfer.
 */
@Composable
internal fun NoVersions(modifier: Modifier) {
    // Dashes are 10 px drawn and 8 px blank, measured in pixels rather than dp, and start at phase
    // 0.
    val dash = remember { PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f) }
    Column(
        modifier
            .widthIn(max = 520.dp)
            .drawBehind {
                // drawBehind comes before padding in the chain, so the dashed outline surrounds
                // the padded area and not just the text.
                drawRoundRect(
                    color = TvColor.ink45,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = dash),
                )
            }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("暂时没有可转存的版本", style = TvText.section)
        Text(
            "点了「想看」以后，片子上架时，「想看」会亮红点提醒你。",
            style = TvText.meta,
        )
    }
}

/**
 * Strip of similar titles, ending in a link to the library when the title yields
 * library filters.
 */
@Composable
internal fun Similar(
    model: DetailViewModel,
    detail: MediaDetail,
    list: List<Media>,
    imageUrl: (String?, String) -> String,
    onOpen: (String) -> Unit,
    onLibrary: (LibraryFilters) -> Unit,
) {
    // When similarFilters returns null, there is no library link at the end of the strip.
    val source = remember(detail) { similarFilters(detail.media) }
    // Given only to the first item (i == 0), so entersRowAt has a fixed place to put focus when
    // entering the row.
    val first = remember { FocusRequester() }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "同类推荐",
            Modifier.padding(horizontal = TvSpace.safeH),
            style = TvText.section,
        )
        LazyRow(
            Modifier.entersRowAt(first),
            contentPadding = PaddingValues(horizontal = TvSpace.safeH, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keyed by media id, so the same title must not appear twice in the list.
            itemsIndexed(list, key = { _, m -> m.id }) { i, m ->
                SimilarItem(m, imageUrl, onOpen, first = if (i == 0) first else null, model)
            }
            // The link is added after all titles, so it is always the last item in the strip.
            if (source != null) {
                item(key = "more") {
                    MoreItem(onLibrary, source, model)
                }
            }
        }
    }
}

/**
 * The full overview text in a centred card over the page. Back and 关闭 close it;
 * focus stays inside the card while it is open.
 */
@Composable
private fun FullOverview(title: String, text: String, onClose: () -> Unit) {
    // Back closes the card while it is composed, before any other back handling.
    BackHandler(onBack = onClose)
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Converted to pixels with the current density. Example: 128 dp at density 2 gives 256 px per
    // key press.
    val stepPx = with(LocalDensity.current) { OverviewStep.toPx() }
    // Receives focus as the card opens, through OverlayFocus and initialFocus.
    val closeFocus = remember { FocusRequester() }
    OverlayFocus(closeFocus)
    // Inside the card, auto-focus is provided as alwaysAutoFocus.
    CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xCC000000))
                .padding(vertical = TvSpace.safeV)
                .testTag("overview-full"),
            contentAlignment = Alignment.Center,
        ) {
            // The onExit handler cancels every attempt to move focus out of the group, so
            // directional keys cannot leave the card while it is open.
            Column(
                Modifier
                    .widthIn(max = 760.dp)
                    .background(TvColor.card, RoundedCornerShape(TvSpace.radius))
                    .padding(28.dp)
                    .focusProperties { onExit = { cancelFocusChange() } }
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, style = TvText.formTitle.copy(fontFamily = atomSerif))
                // weight with fill false lets the text shrink to the height left after the title
                // and button and scroll inside it. Short text keeps its natural height.
                Text(
                    text,
                    Modifier.weight(1f, fill = false).verticalScroll(scroll).testTag("overview-text"),
                    style = TvText.body,
                )
                // The button is the only focusable element, so its key handler is where ↑/↓ reach
                // the scrolling text.
                TvButton(
                    text = "关闭",
                    onClick = onClose,
                    modifier = Modifier
                        .testTag("overview-close")
                        .focusRequester(closeFocus)
                        .initialFocus()
                        // ↑/↓ scroll the text by a fixed step.
                        .onPreviewKeyEvent(remember(stepPx, scope, scroll) { FullOverviewKeyHandler(stepPx, scope, scroll) }),
                )
            }
        }
    }
}

/**
 * Header item of the detail list: titles, facts, rating, overview, action buttons and notices.
 * Lays out one left-aligned column with 8dp gaps: title, original title, facts, rating with
 * quality tags, overview, action buttons, then the request count and notices. Each optional line
 * is left out when its text is empty, null or zero, so the column shrinks rather than showing
 * blanks.
 */
@Composable
private fun TopBlock(
    side: Modifier,
    media: Media,
    detail: MediaDetail,
    overviewFocus: FocusRequester,
    vm: DetailViewModel,
    unavailable: Boolean,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    watched: Boolean,
    reportOpen: Boolean,
    season: Int?,
    reportNotice: String?,
    notice: String?,
    onSignIn: () -> Unit,
    onReadOverview: () -> Unit,
) {
  Column(modifier = side.padding(top = 36.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
			// Long titles wrap to at most two lines, capped at 860dp wide, and then end in an
			// ellipsis.
			Text(text = media.title, style = TvText.detailTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 860.dp).testTag("detail-title"),)
			// The original title appears only when it is non-empty and differs from media.title,
			// so the same text is never shown twice.
			if (media.originalTitle.isNotEmpty() && media.originalTitle != media.title) {
				Text(text = media.originalTitle, style = TvText.meta, maxLines = 1, overflow = TextOverflow.Ellipsis,)
			}
			val facts: String = mediaFacts(media, detail.seasons,)
			if (facts.isNotEmpty()) {
				Text(text = facts, style = TvText.meta, maxLines = 1,)
			}
			RatingLine(ratingText(media), qualityTags(detail.resources,),)
			if (media.overview.isNotEmpty()) {
				// onReadOverview only opens the full overview; nothing in this item closes it.
				Overview(media.overview, overviewFocus, onReadOverview)
			}
			Buttons(vm, detail, unavailable, watched, reportOpen, season, onTransfer, onSignIn)
			reportNotice?.let { msg: String ->
				Text(text = msg, style = TvText.meta, color = TvColor.goldBright)
			}
			// For example, unavailable media with requestCount 3 shows 已有 3 人想看, while a count of
			// 0 or available media shows nothing.
			if (unavailable && media.requestCount > 0) {
				Text(text = "已有 ${media.requestCount} 人想看", style = TvText.caption)
			}
			notice?.let { msg: String ->
				Text(text = msg, style = TvText.meta, color = TvColor.danger, modifier = Modifier.testTag("detail-notice"))
			}
		}
}

/** Title of the versions block, with how many versions the current season or filter shows. */
@Composable
private fun VersionsHeader(modifier: Modifier, media: Media, rows: List<VersionRow>, detail: MediaDetail) {
    // A series counts the chosen season's versions; a film shows the narrowed count out of all.
    val count = when {
        media.kind == "tv" -> "${rows.size} 个版本"
        rows.size < detail.resources.size -> "${rows.size} / ${detail.resources.size} 个版本"
        else -> "${rows.size} 个版本"
    }
    Row(modifier, verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("版本", style = TvText.section)
        Text(count, Modifier.testTag("versions-count"), style = TvText.meta)
    }
}

/** Season tabs of a series: name and episode count; a click chooses the season. */
@Composable
private fun SeasonRow(seasons: List<SeasonTab>, season: Int?, model: DetailViewModel) {
    // Entering the row lands on the chosen season.
    val rowFocus = remember { FocusRequester() }
    LazyRow(
        modifier = Modifier.entersAt(rowFocus),
        contentPadding = PaddingValues(start = TvSpace.safeH, top = 4.dp, end = TvSpace.safeH, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
    ) {
        items(seasons, key = { it.number }) { tab ->
            val tag = "season-${tab.number}"
            Chip(
                text = if (tab.episodeCount > 0) "${tab.name} · ${tab.episodeCount} 集" else tab.name,
                selected = tab.number == season,
                onClick = { model.selectSeason(tab.number) },
                modifier = Modifier
                    .testTag(tag)
                    .then(if (tab.number == season) Modifier.focusRequester(rowFocus) else Modifier)
                    .remembered(model.focus, tag),
            )
        }
    }
}

/*
 * Renders one row of a lazy list of media versions by index: an optional group caption, the
 * version card beside its files key, and, when the resource bundles a non-empty collection, the
 * pack titles underneath. Per-item focus requesters tie these together, so the card goes DOWN into
 * the titles and the titles know the card for the way back. The files key links UP and DOWN to the
 * files keys of neighbouring rows, found by resource id in keys.
 */
@Composable
private fun VersionRowItem(
    index: Int,
    row: VersionRow,
    rows: List<VersionRow>,
    side: Modifier,
    vm: DetailViewModel,
    onOpen: (String) -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    media: Media,
    detail: MediaDetail,
    season: Int?,
    episodes: Int,
    aired: Int?,
    best: String?,
    contentSummaries: Map<String, VersionContentsSummary>,
    keys: Map<String, FocusRequester>,
    passing: PassingTitles,
    focusManager: FocusManager,
) {
        // The season is read at click time, so the transfer sends whichever season is current.
        val seasonState = rememberUpdatedState(season)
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
                val summary = contentSummaries[r.id]
                val lines = versionLines(
                    r,
                    media.id,
                    // The season only applies to series.
                    seasonState.value.takeIf { media.kind == "tv" },
                    episodes,
                    aired,
                )
                val cardModifier = Modifier
                    .weight(1f)
                    .focusRequester(cardReq)
                    .then(
                        // DOWN from the card moves into the collection row.
                        if (collection != null) {
                            Modifier.moveFocusOn(Key.DirectionDown, titlesReq)
                        } else {
                            Modifier
                        },
                    )
                val submit =
                    remember(onTransfer, detail, row, seasonState) {
                        DetailTransferAction(onTransfer, detail, row, seasonState)
                    }
                VersionCard(lines, r, isBest, submit, vm.focus, cardModifier, summary = summary)
                // At index 0, getOrNull(-1) yields null, so the first row gets no UP link and the
                // last gets no DOWN link; a neighbour whose id is missing from keys also yields
                // null.
                val upKey = rows.getOrNull(index - 1)?.resource?.id?.let(keys::get)
                val downKey = rows.getOrNull(index + 1)?.resource?.id?.let(keys::get)
                // Files cell: UP moves to the previous version's files key, DOWN to the next
                // one (past the pack titles).
                val files =
                    remember(vm, r.id) { DetailOpenFilesAction(vm, r.id) }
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
                                Modifier.moveFocusOn(Key.DirectionDown, downKey)
                                    .downPastTitles(passing, focusManager)
                            } else {
                                Modifier
                            },
                        )
                        .then(
                            if (upKey != null) {
                                Modifier.moveFocusOn(Key.DirectionUp, upKey)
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
                val openAction = remember(passing) { PassingTitleOn(passing) }
                PackTitles(r, collection, onOpen, vm.focus, titlesReq, exitRequester = cardReq, exitRequested = openAction)
            }
        }
}

/*
 * Wraps a transfer request in a no-argument callback. The season is read from the State only when
 * the callback runs, so it sends whichever season is current then.
 */
private fun DetailTransferAction(
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    detail: MediaDetail,
    row: VersionRow,
    season: State<Int?>,
): () -> Unit = {
    onTransfer(detail, row.resource, season.value)
}

/*
 * Builds a no-argument callback that asks the view model to open files for this id.
 */
private fun DetailOpenFilesAction(vm: DetailViewModel, id: String): () -> Unit = {
    vm.openFiles(id)
}

/*
 * Returns a bound reference to passing's on, which callers can invoke later without holding
 * passing.
 */
private fun PassingTitleOn(passing: PassingTitles): () -> Boolean = passing::on

/*
 * Builds lazy-list item content that shows one fixed message saying this season has no versions
 * yet, laid out with the given modifier.
 */
private fun DetailVersionMessage(side: Modifier): @Composable LazyItemScope.() -> Unit = {
    Message("这一季暂时没有版本", side)
}

/*
 * Draws one filter-row chip labelled "label count", with its selected and enabled state taken from
 * the chip. Both clicking and focusing call model.selectFilter with the row's field and the chip's
 * key, so moving through a row filters as focus moves. The selected chip is attached to entry, so
 * requesting entry lands on the current choice. Focus is also recorded in model.focus under the
 * chip's test tag.
 */
@Composable
private fun FilterChipItem(
    chip: FilterChip,
    row: FilterRow,
    model: DetailViewModel,
    entry: FocusRequester,
) {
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

/** チップを押したとき、その行のフィールドをチップのキーで絞り込む onClick。 */
private class SelectFilterAction(
    private val model: DetailViewModel,
    private val row: FilterRow,
    private val chip: FilterChip,
) : () -> Unit {
    /**
     * row and chip are fixed when the object is built, so each handler always applies the chip it
     * was made for.
     */
    override fun invoke() = model.selectFilter(row.field, chip.key)
}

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

/*
 * Draws one poster in the similar-titles row. It builds the image URL from the item's posterPath
 * at size "w342", opens the item on click, and records focus in model.focus under "similar-<id>".
 * Only the poster at index 0 gets [first], so requesting it moves focus to the first poster.
 */
@Composable
private fun SimilarItem(
    item: Media,
    imageUrl: (String?, String) -> String,
    onOpen: (String) -> Unit,
    first: FocusRequester?,
    model: DetailViewModel,
) {
        // If two items share an id, they also share a test tag and a remembered focus key.
        Poster(
            media = item,
            imageUrl = imageUrl(item.posterPath, "w342"),
            onClick = remember(onOpen, item) { SimilarOpenAction(onOpen, item) },
            SimilarPosterWidth,
            modifier = Modifier
                .testTag("similar-${item.id}")
                .then(if (first != null) Modifier.focusRequester(first) else Modifier)
                .remembered(model.focus, "similar-${item.id}"),
        )
}

/** Opens the similar title [m]. */
private class SimilarOpenAction(
    private val onOpen: (String) -> Unit,
    private val m: Media,
) : () -> Unit {
    override fun invoke() = onOpen(m.id)
}

/*
 * Draws the tile at the end of the similar-titles row, which passes LibraryFilters to onLibrary
 * when clicked. The tile records its focus in model.focus under "similar-more", the same key it
 * uses as its test tag. It is sized to SimilarPosterWidth with a 2:3 aspect, so its height is 1.5
 * times its width.
 */
@Composable
private fun MoreItem(
    onLibrary: (LibraryFilters) -> Unit,
    filters: LibraryFilters,
    model: DetailViewModel,
) {
        // filters is fixed when the tile is built, so a click always passes that same
        // LibraryFilters value. It does not read the filters again at click time.
        FocusTile(
            onClick = { onLibrary(filters) },
            modifier = Modifier
                .testTag("similar-more")
                .remembered(model.focus, "similar-more")
                .width(SimilarPosterWidth)
                .aspectRatio(2f / 3f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Text("更多", Modifier.align(Alignment.Center), style = TvText.body)
        }
}

/*
 * Turns D-pad UP and DOWN key events into scrolling of a ScrollState by a fixed step, launching
 * the suspending scroll in the given scope.
 */
private class FullOverviewKeyHandler(
    private val step: Float,
    private val scope: CoroutineScope,
    private val scroll: ScrollState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val delta = when (event.key) {
            Key.DirectionDown -> step

            Key.DirectionUp -> -step

            else -> return false
        }
        // Both key-down and key-up events for these arrows are consumed, but only key-down
        // scrolls, so one press moves one step; other keys return false and propagate.
        if (event.type == KeyEventType.KeyDown) {
            scope.launch { scroll.scrollBy(delta) }
        }
        return true
    }
}
