/*
 * Builds the media library page. The screen collects its state flows from LibraryViewModel and
 * switches between the expanded filter rows and a one-line summary when `collapsed` is set. Below
 * that, it shows the poster grid, an error, an empty state or a loading message. Each chip tap
 * goes to `model.choose` with a row key and a value. Focus lands on the first filter row through
 * `browse`, and `vm.focus.refocus()` is the fallback whenever focus is lost.
 */
package com.alrelia.tv.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.core.catalogue.filterSummary
import com.alrelia.tv.core.catalogue.genreOptions
import com.alrelia.tv.core.catalogue.kindOptions
import com.alrelia.tv.core.catalogue.qualityOptions
import com.alrelia.tv.core.catalogue.regionOptions
import com.alrelia.tv.core.catalogue.sortOptions
import com.alrelia.tv.core.catalogue.yearOptions
import com.alrelia.tv.core.display.ratingText
import com.alrelia.tv.core.display.yearOf
import com.alrelia.tv.ui.components.CaptionedPoster
import com.alrelia.tv.ui.components.Chip
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.entersAt
import com.alrelia.tv.ui.components.refocusWhenLost
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.components.upToTab
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.pageGlow

/// 网格列数与间距。
internal const val GRID_COLUMNS = 6
/**
 * GridGap serves both as the grid's row and column spacing and as a term in the card width
 * calculation in Grid, so the two always agree.
 */
private val GridGap = 18.dp

/// 媒体库：筛选栏、排序 chip、6 列海报网格、空态/错误。
@Composable
fun LibraryScreen(
    vm: LibraryViewModel,
    imageUrl: (String?, String) -> String,
    topBar: @Composable () -> Unit,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    onOpen: (Media) -> Unit,
) {
    // Each collected value recomposes the screen when its flow emits.
    val f by vm.filters.collectAsState()
    val items by vm.items.collectAsState()
    val total by vm.total.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val loaded by vm.loaded.collectAsState()
    val collapsed by vm.collapsed.collectAsState()
    val needsLogin by vm.needsLogin.collectAsState()

    // Keyed only on vm, so loading runs once per view model instance, not on every recomposition.
    LaunchedEffect(vm) { vm.load() }                       // 进入媒体库即加载，无需点按
    // Re-runs whenever signedIn changes, but only calls into the model when it becomes true.
    LaunchedEffect(vm, signedIn) { if (signedIn) vm.signedIn() } // 已登录时通知 model

    // This is the entersAt target of the first filter row and the first place focus is sent when
    // it is lost.
    val browse = remember { FocusRequester() }

    // The lambda reads vm.collapsed.value at the moment focus is lost. When collapsed, or when
    // browse cannot take focus, it falls back to the model's own focus memory.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageGlow)
            .refocusWhenLost { if (!vm.collapsed.value && browse.tryFocus()) Unit else vm.focus.refocus() },
    ) {
        // 折叠时顶部导航以零高度布局，并整体上移出视口。
        Box(
            modifier = Modifier
                .then(
                    if (collapsed) Modifier.layout { measurable, constraints ->
                        val p = measurable.measure(constraints)
                        // The bar is measured normally but reports zero height and is placed at
                        // minus its own height. A bar 80px tall takes no space and is drawn
                        // entirely above the column. It stays composed, so its focus listener
                        // still works.
                        layout(p.width, 0) { p.place(0, -p.height) }
                    } else Modifier,
                )
                .onFocusChanged { if (it.hasFocus) vm.toTop() },
        ) { topBar() }   // 顶栏获得焦点即回到顶部

        if (collapsed) {
            // The collapsed state swaps all filter rows for one summary line.
            Summary(vm, f, total)
        } else {
            // This requester exists only in the expanded branch. It sits on the clear button and
            // is the Up target of the first-row chips.
            val browseFocus = remember { FocusRequester() }
            if (f.q.isNotEmpty()) QueryHeader(f.q, { vm.clearQuery() }, browseFocus)   // 搜索结果标题 + 清除
            // browseFocus is passed only when a query exists, so without a search Up from the
            // first-row chips goes to the tab.
            Filters(vm, f, total, if (f.q.isNotEmpty()) browseFocus else null, browse)
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Items are checked first, so results already on screen stay visible even after an
            // error. A full-area error appears only with an empty list. loaded with no items means
            // a real empty result, and otherwise the area shows the loading text or nothing.
            when {
                items.isNotEmpty() -> Grid(vm, items, imageUrl, onOpen)
                error != null -> ErrorRetry(error ?: "", { vm.retry() }, Modifier.padding(horizontal = TvSpace.safeH, vertical = 24.dp))
                loaded -> Empty(vm)
                else -> Message(if (loading) "加载中…" else "", Modifier.padding(horizontal = TvSpace.safeH))
            }
        }
        // With results present, the error appears below the grid instead of replacing it.
        if (items.isNotEmpty() && error != null) {
            ErrorRetry(error ?: "", { vm.retry() }, Modifier.padding(horizontal = TvSpace.safeH))
        }
        // The sign-in prompt appears only beneath existing results.
        if (items.isNotEmpty() && needsLogin) {
            TvButton("登录后查看更多", onSignIn, Modifier.padding(horizontal = TvSpace.safeH, vertical = 8.dp).testTag("library-sign-in"))
        }
    }
}

/// 搜索结果标题 + 清除搜索。
@Composable
private fun QueryHeader(query: String, onClear: () -> Unit, requester: FocusRequester) {
    Row(
        Modifier.padding(horizontal = TvSpace.safeH, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("“$query”的结果", maxLines = 1, style = TvText.section)
        // The requester comes from the caller so the first filter row's chips can name this
        // button as their Up target.
        TvButton("清除", onClear, Modifier.testTag("query-clear").focusRequester(requester).upToTab())
    }
}

/// 筛选 chip 的测试 tag："chip-<row>-<value>"，空值记为 "all"。
internal fun chipTag(row: String, value: String): String = "chip-$row-${value.ifEmpty { "all" }}"

/// 五项筛选(类型/分类/地区/年代/画质)+排序。
@Composable
private fun Filters(model: LibraryViewModel, f: LibraryFilters, total: Int, queryRequester: FocusRequester?, requester: FocusRequester) {
    // Every row except kind gets a leading "" option labelled 全部. An empty value means no filter,
    // and its chip tag becomes chip-genre-all for genre. The year options depend on model.year.
    val rows = listOf(
        FilterRow("kind", "类型", kindOptions),
        FilterRow("genre", "分类", listOf("" to "全部") + genreOptions),
        FilterRow("region", "地区", listOf("" to "全部") + regionOptions),
        FilterRow("year", "年代", listOf("" to "全部") + yearOptions(model.year)),
        FilterRow("quality", "画质", listOf("" to "全部") + qualityOptions),
    )
    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEachIndexed { rowIndex, row ->
            val selected: (String) -> Boolean = { v ->
                when (row.key) {
                    "kind" -> f.kind == v
                    "genre" -> f.genre == v
                    "region" -> if (v.isEmpty()) f.region.isEmpty() else f.region.contains(v)
                    "year" -> f.year == v
                    else -> f.quality == v
                }
            }
            Row(
                Modifier.padding(start = TvSpace.safeH),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The fixed 52dp label width lines up the chips of every row.
                Text(row.title, Modifier.width(52.dp), style = TvText.caption)
                // 首行挂 entersAt，作为焦点进入筛选区的落点。
                LazyRow(
                    if (rowIndex == 0) Modifier.fillMaxWidth().entersAt(requester)
                    else Modifier,
                    contentPadding = PaddingValues(end = TvSpace.safeH),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    content = FiltersLazyListLambda(row, selected, model, rowIndex, requester, queryRequester),
                )
            }
        }
        // 统计在左、排序在右。
        Row(
            Modifier.fillMaxWidth().padding(horizontal = TvSpace.safeH),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("共 $total 部", maxLines = 1, style = TvText.meta)
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The sort chips sit in a plain Row, not a lazy one, so all of them are always
                // composed.
                for ((v, label) in sortOptions) {
                    val tag = chipTag("sort", v)
                    Chip(label, f.sort == v, { model.choose("sort", v) },
                         Modifier.testTag(tag).remembered(model.focus, tag))
                }
            }
        }
    }
}

/// 折叠态压缩摘要：筛选组合·排序·总数。
@Composable
private fun Summary(model: LibraryViewModel, f: LibraryFilters, total: Int) {
    // This falls back to an empty label when f.sort matches no sort option.
    val sort = sortOptions.firstOrNull { it.first == f.sort }?.second.orEmpty()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV).testTag("filter-summary"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // filterSummary also receives model.year, the same value used to build the year options.
        Text(filterSummary(f, model.year) + " · " + sort, maxLines = 1,
             style = TvText.body.copy(fontWeight = FontWeight.Bold))
        Text("共 $total 部", maxLines = 1, style = TvText.caption)
        Spacer(Modifier.weight(1f))
        Text("按上键修改筛选", maxLines = 1, style = TvText.caption)
    }
}

@Composable
private fun Grid(model: LibraryViewModel, media: List<Media>, imageUrl: (String?, String) -> String, onOpen: (Media) -> Unit) {
    // 按可用宽度算出每列卡片宽度。
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Card width is the width left after both safe margins and the five gaps, split six ways.
        // If maxWidth were 960dp and safeH 48dp, that gives (960 − 96 − 90) / 6 = 129dp.
        val cardW = (maxWidth - TvSpace.safeH * 2 - GridGap * (GRID_COLUMNS - 1)) / GRID_COLUMNS
        // The grid state lives in the view model, so the scroll position survives recomposition
        // and switching between collapsed and expanded.
        LazyVerticalGrid(
            columns = GridCells.Fixed(GRID_COLUMNS),
            modifier = Modifier.fillMaxSize(),
            state = model.grid,
            contentPadding = PaddingValues(horizontal = TvSpace.safeH, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(GridGap),
            horizontalArrangement = Arrangement.spacedBy(GridGap),
        ) {
            // Items are keyed by media id, and lazy grid keys must be unique, so duplicate ids in
            // the list would fail.
            val tile = LibraryGridItem(media, imageUrl, onOpen, cardW, model)
            items(media.size, GridItemKey({ _, m -> m.id }, media), contentType = GridItemContentType(media)) { tile(this, it) }
        }
    }
}

/** 一行筛选的 chip:每项交给 [FiltersItemContent]。 */
private fun LazyListScope.addFilterItems(
    row: FilterRow,
    chosen: (String) -> Boolean,
    vm: LibraryViewModel,
    rowIndex: Int,
    firstChosen: FocusRequester,
    upTo: FocusRequester?,
) {
    // Options are keyed by value, and LazyRow requires keys to be unique, so one
    // row must not repeat a value.
    val content = FiltersItemContent(row.options, row, chosen, vm, rowIndex, firstChosen, upTo)
    items(row.options.size, FiltersItemKey({ it.first }, row.options), FiltersItemContentType(NoContentType, row.options)) { content(this, it) }
}

@Composable
private fun Empty(model: LibraryViewModel) {
    Column(
        Modifier.padding(horizontal = TvSpace.safeH, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("没有符合条件的片", style = TvText.section)
        // This is the only action offered when a load finishes with no matching items.
        TvButton("清除筛选", model::clearFilters, Modifier.testTag("clear-filters"))
    }
}


/**
 * Wraps one filter row's parameters in a reusable function object that hands them to
 * addFilterItems whenever it is invoked on a lazy list scope.
 */
private class FiltersLazyListLambda(
    private val row: FilterRow,
    private val chosen: (String) -> Boolean,
    private val vm: LibraryViewModel,
    private val rowIndex: Int,
    private val firstChosen: FocusRequester,
    private val upTo: FocusRequester?,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.addFilterItems(row, chosen, vm, rowIndex, firstChosen, upTo)
    }
}


/**
 * Renders the filter chip at one lazy list index by looking up its value and label pair. It builds
 * the modifier chain in order: a test tag from chipTag, a focus requester for the chosen chip in
 * row zero, the remembered-focus hook, and an up target for row zero. It then draws a Chip whose
 * click passes the row key and value to vm.choose.
 */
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


/**
 * Turns a pair-based key selector into an index-based one by looking up items[index].
 */
private class FiltersItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}


/**
 * Index-to-pair adapter for content types: it reads items[index] and passes that pair to
 * contentType.
 */
private class FiltersItemContentType(
    private val contentType: (f: Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}


/**
 * Content-type selector that returns null for every filter pair, whatever it holds.
 */
private object NoContentType : (Pair<String, String>) -> Nothing? {
    override fun invoke(item: Pair<String, String>): Nothing? = null
}


/*
 * Draws one library grid cell as a captioned poster for the item at a given index. The cell ties
 * focus to the view model in three ways: it registers remembered focus under the same tag used for
 * testing, it reports each focus gain with its index, and it lets Left on the first column hand
 * focus back to the rail.
 */
/**
 * Composable slot for one grid cell (the `itemsIndexed { i, m -> … }` body
 * of LibraryScreen): poster with year/rating caption, remembered focus,
 * focus report and preview key handling.
 */
private class LibraryGridItem(
    private val items: List<Media>,
    private val imageUrl: (String?, String) -> String,
    private val onOpen: (Media) -> Unit,
    private val cell: Dp,
    private val vm: LibraryViewModel,
) {
    /**
     * The key handler consumes Left only when the cell is in the first column and requestRailFocus
     * returns true. With six columns, i=12 qualifies but i=13 does not. Otherwise the event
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
                yearOf(m).takeIf { it.isNotEmpty() },
                ratingText(m).takeIf { it.isNotEmpty() }?.let { "★ $it" },
            ).joinToString(" · "), onClick = GridOpenMedia(onOpen, m), width = cell,
            modifier = Modifier.testTag(tag).remembered(vm.focus, tag)
                .onFocusChanged(FocusCollapse(vm, i))
                .onPreviewKeyEvent(GridKeyHandler(i, vm))
                .onPreviewKeyEvent { e ->
                    // 最左列按←把焦点交回侧栏
                    e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft &&
                        i % GRID_COLUMNS == 0 && vm.requestRailFocus()
                },
        )
    }
}


/**
 * Adapts an index-and-item key function to an index-only one by passing the index together with
 * items[index].
 */
private class GridItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(index, items[index])
}


/**
 * Reads items[index], so an out-of-range index still throws, then returns null for every item.
 */
private class GridItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}


/**
 * Zero-argument callback that calls onOpen with the media it was built with.
 */
private class GridOpenMedia(
    private val onOpen: (Media) -> Unit,
    private val media: Media,
) : () -> Unit {
    override fun invoke() = onOpen(media)
}


/**
 * Acts only when focus is gained. It calls vm.collapse(true) first and then reports this item's
 * index through vm.focused.
 */
private class FocusCollapse(
    private val vm: LibraryViewModel,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            vm.collapse(true)
            vm.focused(index)
        }
    }
}


/**
 * Redirects Up presses on grid items 0 through 5 back to the filter chips and leaves all other
 * keys unhandled.
 */
private class GridKeyHandler(private val index: Int, private val vm: LibraryViewModel) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Up from the first six items sends focus back to the chosen "kind" chip.
        if (index < GRID_COLUMNS && event.key == Key.DirectionUp) {
            // Both key-down and key-up are consumed, but only key-down sets the remembered focus
            // key to the chosen kind chip's tag and expands the filters. For example, at index 3
            // one Up press returns true twice but acts once.
            if (event.type == KeyEventType.KeyDown) {
                vm.focus.key = chipTag("kind", vm.filters.value.kind)
                vm.collapse(false)
            }
            return true
        }
        return false
    }
}
