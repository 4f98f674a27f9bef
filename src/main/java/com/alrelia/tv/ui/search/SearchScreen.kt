/*
 * The search tab: the typed line and the on-screen keyboard on the left, and on the right what the
 * model holds: recent searches and hot titles before anything is typed, then people, available and
 * unavailable titles for the query. The keyboard's IME key opens a system-input line (the system
 * keyboard or voice) whose text replaces the typed line when its action is pressed or the screen
 * leaves. Every focusable element registers in the model's FocusMemory, so focus comes back to it.
 */
package com.alrelia.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.SearchPerson
import com.alrelia.tv.core.display.SearchQuery
import com.alrelia.tv.core.display.VIEW_ALL_AFTER
import com.alrelia.tv.core.display.rowFacts
import com.alrelia.tv.ui.components.CaptionedPoster
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.Thumb
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.TvTextField
import com.alrelia.tv.ui.components.Chip
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.pageGlow

private val PosterW = 120.dp
private val RowGap = 18.dp

@Composable
fun SearchScreen(
    model: SearchViewModel,
    imageUrl: (String?, String) -> String,
    topBar: @Composable () -> Unit,
    openDetail: (Media) -> Unit,
    openPerson: (Long) -> Unit,
    openFilter: (String) -> Unit,
    openWishes: () -> Unit,
) {
    val ui = SearchViewModel.SearchUi(
        model.input.collectAsState().value,
        model.results.collectAsState().value,
        model.recent.collectAsState().value,
        model.hot.collectAsState().value,
    )
    // Each time the tab is shown: the model reloads the hot list if its last load failed.
    LaunchedEffect(model) { model.shown() }
    val keys = remember { KeyboardFocus() }
    // The right-hand panel; keys in the keyboard's last column route `right` to it.
    val resultsRequester = remember { FocusRequester() }
    // The system-input line: its text, whether it is open, whether its text was handed over, and
    // whether focus goes back to the keyboard once it closes.
    val text = remember { mutableStateOf("") }
    val ime = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(true) }
    val backToIme = remember { mutableStateOf(false) }
    DisposableEffect(model) { searchScreenEffect(model, done, text, ime, backToIme) }
    LaunchedEffect(backToIme.value) {
        if (!backToIme.value) return@LaunchedEffect
        backToIme.value = false
        keys.requesters.getValue(keys.last).tryFocus()
    }
    Column(Modifier.fillMaxSize().background(pageGlow)) {
        topBar()
        Row(
            Modifier.fillMaxSize().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
            horizontalArrangement = Arrangement.spacedBy(TvSpace.gapLg),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
                if (ime.value) {
                    ImeLine(text) { commitSearch(model, done, text, ime, backToIme, true) }
                } else {
                    InputLine(ui.input)
                }
                Keyboard(model.focus, keys, resultsRequester, model::type, model::clear, model::delete) {
                    // The line opens on what is typed so far; the IME or voice edits it from there.
                    text.value = model.input.value
                    done.value = false
                    ime.value = true
                }
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusRequester(resultsRequester)
                    .focusGroup()
                    .verticalScroll(rememberScrollState()),
            ) {
                when (val r = ui.results) {
                    SearchViewModel.Results.Idle -> Idle(ui, model, imageUrl, openDetail)
                    SearchViewModel.Results.Loading -> Message("搜索中…")
                    is SearchViewModel.Results.Failed -> ErrorRetry(
                        r.message,
                        model::retry,
                        buttonModifier = Modifier.tagged(model.focus, "search-retry"),
                    )
                    is SearchViewModel.Results.Ready ->
                        QueryResults(r, model, imageUrl, openDetail, openPerson, openFilter, openWishes)
                }
            }
        }
    }
}

/**
 * Hands the system-input line's text to the model and closes the line, once per opening ([done]
 * guards a second hand-over). [refocus] sends focus back to the keyboard key that opened it.
 */
private fun commitSearch(
    vm: SearchViewModel,
    done: MutableState<Boolean>,
    text: MutableState<String>,
    ime: MutableState<Boolean>,
    backToIme: MutableState<Boolean>,
    refocus: Boolean,
) {
    if (done.value) return
    done.value = true
    ime.value = false
    vm.replace(text.value)
    backToIme.value = refocus
}

/** On leaving the screen, an open system-input line still hands its text over. */
private fun searchScreenEffect(
    vm: SearchViewModel,
    done: MutableState<Boolean>,
    text: MutableState<String>,
    ime: MutableState<Boolean>,
    backToIme: MutableState<Boolean>,
): DisposableEffectResult = SearchScreenDisposeResult(vm, done, text, ime, backToIme)

/*
 * Effect result whose disposal passes the view model and the four captured state holders to
 * commitSearch.
 */
private class SearchScreenDisposeResult(
    private val vm: SearchViewModel,
    private val done: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val ime: MutableState<Boolean>,
    private val backToIme: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // This path always passes false as the final argument.
        commitSearch(vm, done, text, ime, backToIme, false)
    }
}

/** Test tag and focus-memory key in one. */
@Composable
private fun Modifier.tagged(memory: FocusMemory, tag: String): Modifier = testTag(tag).remembered(memory, tag)

/** The typed line, or its hint while empty. */
@Composable
private fun InputLine(input: String) {
    Row(
        Modifier
            .width(KeyboardWidth)
            .background(TvColor.raised, RoundedCornerShape(TvSpace.radius))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
    ) {
        Icon(TvIcons.search, null, Modifier.size(24.dp), tint = TvColor.ink70)
        Text(
            input.ifEmpty { "输入片名或人名首字母" },
            Modifier.testTag("search-input"),
            style = if (input.isEmpty()) TvText.searchInput.copy(color = TvColor.ink45) else TvText.searchInput,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The system-input line; it takes focus when it opens. */
@Composable
private fun ImeLine(text: MutableState<String>, onDone: () -> Unit) {
    val field = remember { FocusRequester() }
    LaunchedEffect(field) { field.tryFocus() }
    TvTextField(
        value = text.value,
        onValueChange = { text.value = it },
        placeholder = "用输入法或语音输入",
        modifier = Modifier.testTag("search-ime").focusRequester(field),
        width = KeyboardWidth,
        imeAction = ImeAction.Search,
        onAction = onDone,
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = TvText.section)
}

/** Before anything is typed: recent searches (with clear) and the hot titles. */
@Composable
private fun Idle(
    ui: SearchViewModel.SearchUi,
    model: SearchViewModel,
    imageUrl: (String?, String) -> String,
    openDetail: (Media) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapLg)) {
        if (ui.recent.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
                    SectionTitle("最近搜索")
                    TvButton("清空", model::clearRecent, Modifier.tagged(model.focus, "recent-clear"))
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(ui.recent, key = { it }) { q ->
                        Chip(q, false, { model.replace(q) }, Modifier.tagged(model.focus, "recent-$q"))
                    }
                }
            }
        }
        if (ui.hot.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
                SectionTitle("热门")
                PosterRow(ui.hot, "hot", model.focus, imageUrl, dim = false, onOpen = openDetail)
            }
        }
    }
}

/**
 * The results for one query: people, then available titles (with "view all" past
 * [VIEW_ALL_AFTER]), then titles without resources; nothing found offers the wishes page.
 */
@Composable
private fun QueryResults(
    ready: SearchViewModel.Results.Ready,
    model: SearchViewModel,
    imageUrl: (String?, String) -> String,
    openDetail: (Media) -> Unit,
    openPerson: (Long) -> Unit,
    openFilter: (String) -> Unit,
    openWishes: () -> Unit,
) {
    val r = ready.result
    // The text the results came from, as opened remembers it.
    val q = when (val query = ready.query) {
        is SearchQuery.Initials -> query.code
        is SearchQuery.Words -> query.q
        SearchQuery.Empty -> ""
    }
    val open: (Media) -> Unit = { model.opened(); openDetail(it) }
    Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapLg)) {
        if (r.isEmpty()) {
            Message("没有找到“$q”")
            TvButton("许愿求片", openWishes, Modifier.tagged(model.focus, "search-wishes"))
            return@Column
        }
        if (r.people.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
                SectionTitle("人物")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(RowGap), contentPadding = PaddingValues(vertical = 8.dp)) {
                    items(r.people, key = { it.id }) { p ->
                        PersonTile(p, imageUrl, { openPerson(p.id) }, Modifier.tagged(model.focus, "person-${p.id}"))
                    }
                }
            }
        }
        if (r.available.items.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
                    SectionTitle("片库中 · 共 ${r.available.total} 部")
                    if (r.available.total > VIEW_ALL_AFTER) {
                        TvButton("查看全部", { openFilter(q) }, Modifier.tagged(model.focus, "search-view-all"))
                    }
                }
                PosterRow(r.available.items, "title", model.focus, imageUrl, dim = false, onOpen = open)
            }
        }
        if (r.unavailable.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
                SectionTitle("暂无资源")
                PosterRow(r.unavailable, "title", model.focus, imageUrl, dim = true, onOpen = open)
            }
        }
    }
}

@Composable
private fun PosterRow(
    items: List<Media>,
    prefix: String,
    memory: FocusMemory,
    imageUrl: (String?, String) -> String,
    dim: Boolean,
    onOpen: (Media) -> Unit,
) {
    // The vertical padding leaves room for the focused poster's scale.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(RowGap), contentPadding = PaddingValues(vertical = 8.dp)) {
        items(items, key = { it.id }) { m ->
            CaptionedPoster(
                m, imageUrl(m.posterPath, "w342"), rowFacts(m), { onOpen(m) }, PosterW,
                dim = dim, posterModifier = Modifier.tagged(memory, "$prefix-${m.id}"),
            )
        }
    }
}

@Composable
private fun PersonTile(p: SearchPerson, imageUrl: (String?, String) -> String, onClick: () -> Unit, modifier: Modifier) {
    FocusTile(onClick, modifier, focusedScale = 1.05f) { focused ->
        Row(
            Modifier.background(if (focused) TvColor.raised else TvColor.card, tileShape).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TvSpace.gap),
        ) {
            Thumb(p.name, imageUrl(p.profilePath, "w185"))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(p.name, style = TvText.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("片库中 ${p.count} 部", style = TvText.caption, maxLines = 1)
            }
        }
    }
}
