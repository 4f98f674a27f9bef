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
import androidx.compose.foundation.gestures.animateScrollBy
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
import com.alrelia.tv.ui.components.alwaysAutoFocus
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
    imageUrl: (String?, String?) -> String,
    animate: Boolean,
    onTransfer: (MediaDetail, Resource?, Int?) -> Unit,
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
    imageUrl: (String?, String?) -> String,
    animate: Boolean,
    onTransfer: (MediaDetail, Resource?, Int?) -> Unit,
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
    val noneOriginal = detail.resources.isEmpty()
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
                    rowPad, media, detail, restoreOverviewFocus, model, noneOriginal,
                    onTransfer, watched, reportOpen, season, reportNotice, notice,
                    onSignIn = signIn,
                    onReadOverview = { overviewFull.value = true },
                )
            }
            // Credits appear only when there are resources and at least one credit.
            if (!noneOriginal && credits.isNotEmpty()) {
                item("credits") {
                    CreditsRow(credits, imageUrl, onPerson, model)
                }
            }
            if (noneOriginal) {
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
                    item("no-season") { NoVersions(rowPad) }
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
                            rowFocus = rowFocus,
                            titleBlocks = titleBlocks,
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
    onTransfer: (MediaDetail, Resource?, Int?) -> Unit,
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
            // The click is ignored once reported is true. active marks the button as already used.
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
    imageUrl: (String?, String?) -> String,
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
    CompositionLocalProvider(LocalAutoFocus provides alwaysAutoFocus) {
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
                        .onPreviewKeyEvent { e ->
                            // ↑/↓ scroll the text by a fixed step.
                            if (e.type != KeyEventType.KeyDown) {
                                // Key-up events are not consumed, so they still reach other
                                // handlers.
                                false
                            } else when (e.key) {
                                // Each ↓ press scrolls down by one step in its own coroutine. At
                                // the bottom, the scroll position does not go past the end.
                                Key.DirectionDown -> {
                                    scope.launch { scroll.animateScrollBy(stepPx) }
                                    // Consuming the key also keeps focus from trying to move.
                                    true
                                }
                                // Each ↑ press scrolls back up by one step. At the top, the
                                // position stays at zero.
                                Key.DirectionUp -> {
                                    scope.launch { scroll.animateScrollBy(-stepPx) }
                                    true
                                }
                                else -> false
                            }
                        },
                )
            }
        }
    }
}
