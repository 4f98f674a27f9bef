/*
 * Draws the persistent top navigation row: a title, a round search button and a pill for each
 * other Tab, with an underline under `current` and optional dots on Watchlist and Account. The
 * focus callbacks on every tile and a preview key handler on the row share one remembered Rest
 * record. A horizontal key-down marks the bar as walking for one frame, and a focus gain inside
 * that frame records the tab walked to. The matching key-up then schedules onSettle after
 * TAB_SETTLE_MS, while any later press or focus change cancels it. Clicking a tile settles at
 * once.
 */
package com.alrelia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 顶部常驻胶囊导航。`current` 是当前所在页。
// 方向键在标签间走动时当前页原地不动，等焦点在同一个标签上停稳 TAB_SETTLE_MS 才真
// 正切换（调用 onSettle）。这样穿过沿途标签就不会触发切换。
//
// 当前页只用一条 gold 下划线标出；Watchlist / Account 右上角可以带一个小圆点。
//
// 搜索键是一个 36dp 的圆按钮：静态状态用 `ghost` 灰底 + ink 搜索图标；一旦拿焦点就和普通标签
// 同一套焦点模式（`focus` 实底 + onFocus 色图标）。选中态用 gold 描边，和标签页标记是同一个强调色。

@Composable
internal fun TopBar(
    current: Tab,
    focus: Map<Tab, FocusRequester>,
    watchlistDot: Boolean,
    accountDot: Boolean,
    onSettle: (Tab) -> Unit,
    // 当前焦点在哪个 Tab（null = 焦点离开 TopBar 了）。
    onFocus: (Tab?) -> Unit = {},
) {
    // 回调可能每次组合都是新 lambda，rememberUpdatedState 让协程和焦点回调总读到最新值。
    val onSettleState = rememberUpdatedState(onSettle)
    // onFocus is only ever read through this state inside focus callbacks, so a caller passing a
    // new lambda each recomposition is still the one invoked.
    val onFocusState = rememberUpdatedState(onFocus)
    val scope = rememberCoroutineScope()

    // 走动状态：walking = 正在按左右方向键；walkedTo = 走动中到达的标签；job = 待落定的切换。
    val rest = remember { Rest() }
    // Cancels and forgets any pending settle; every focus change and every horizontal key-down
    // goes through here, so only the latest stop can ever fire onSettle.
    fun stopWalking() {
        rest.job?.cancel()
        rest.job = null
    }

    // Tracks which tab holds focus; walkedTo is set only when the gain happens while a horizontal
    // press is in flight, so entering the bar with Up/Down never schedules a page switch.
    fun updateFocus(tab: Tab, focused: Boolean) {
        if (focused) {
            stopWalking()
            rest.tab = tab
            rest.walkedTo = if (rest.walking) tab else null
            onFocusState.value(tab)
        } else if (rest.tab == tab) {
            stopWalking()
            rest.tab = null; rest.walkedTo = null
            onFocusState.value(null)
        }
    }

    // Top padding is safeV minus 5dp (MarkGap 2 + MarkHeight 3), cancelling the 5dp spacer above
    // each pill so the pills themselves sit at the safe margin.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = TvSpace.safeH,
                top = TvSpace.safeV - MarkGap - MarkHeight,
                end = TvSpace.safeH,
                bottom = 4.dp,
            )
            .onPreviewKeyEvent { e ->
                val horizontal = e.key == Key.DirectionLeft || e.key == Key.DirectionRight
                when {
                    // Key-DOWN: mark walking for horizontal presses and cancel any
                    // in-flight settle; the walking flag is cleared again on the next frame.
                    e.type == KeyEventType.KeyDown -> {
                        // Any non-horizontal key-down clears walking, so a focus move caused by
                        // Up, Down or Enter is never recorded as a walk.
                        rest.walking = horizontal
                        if (horizontal) {
                            stopWalking()
                            // Waiting one frame gives the focus system time to move focus and fire
                            // onFocusChanged while walking is still true; held-key repeats arrive
                            // as new key-downs and re-arm it each time.
                            scope.launch { withFrameNanos {}; rest.walking = false }
                        }
                    }
                    // Key-UP for a nav press: if focus walked onto the tab it still holds,
                    // commit it after TAB_SETTLE_MS.
                    e.type == KeyEventType.KeyUp && horizontal -> {
                        rest.walking = false
                        val walked = rest.walkedTo
                        // Example: Right moves focus from one pill to the next, walkedTo and tab
                        // both become that pill, and release starts a 300 ms timer; another press
                        // within those 300 ms cancels it before onSettle runs.
                        if (walked != null && walked == rest.tab) {
                            stopWalking()
                            rest.job = scope.launch { delay(TAB_SETTLE_MS); onSettleState.value(walked) }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so normal focus traversal still
                // handles the arrow keys.
                false
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 品牌名。
        Text("阿童木", maxLines = 1, style = TvText.section)
        Spacer(Modifier.width(32.dp))

        Tab.entries.forEach { tab ->
            val selected = tab == current
            // focus.getValue throws if the map lacks an entry, so the caller must supply a
            // requester for every Tab; Tab.entries order is the on-screen order.
            val tileModifier = Modifier
                .focusRequester(focus.getValue(tab))
                .onFocusChanged { updateFocus(tab, it.isFocused) }
                .semantics(mergeDescendants = false) { this.selected = selected }
                .testTag("tab-${tab.name}")
            when (tab) {
                Tab.Search -> {
                    // Clicks bypass the walking delay and settle immediately.
                    SearchTab(selected, tileModifier) { onSettleState.value(tab) }
                    Spacer(Modifier.width(12.dp))
                }
                else -> {
                    // 片库前加一条竖分隔线。
                    if (tab == Tab.Library) {
                        // Thin vertical divider placed before the Library pill only.
                        Box(Modifier.padding(horizontal = 12.dp).size(width = 1.dp, height = 18.dp).background(DividerInk))
                    }
                    // The dot flag resolves to accountDot for Account, watchlistDot for Watchlist
                    // and false for every other tab.
                    LabelTab(
                        tab.label,
                        selected,
                        if (tab == Tab.Account) accountDot else watchlistDot && tab == Tab.Watchlist,
                        if (tab == Tab.Account) "tab-dot-Account" else "tab-dot",
                        tileModifier,
                    ) { onSettleState.value(tab) }
                }
            }
        }
    }
}

// 标签页：一个圆角 FocusTile 胶囊，下面压着一条当前页下划线；右上角可带一个小圆点。
@Composable
private fun LabelTab(
    label: String,
    selected: Boolean,
    dot: Boolean,
    dotTag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The top spacer and the bottom underline have the same total height, so the pill is
    // vertically centred in the column whether or not the tab is selected.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // 占位：和下方下划线同高，让胶囊上下对称。
        Spacer(Modifier.height(MarkGap + MarkHeight))
        // 标签 + 右上角点同盒子。
        Box(contentAlignment = Alignment.TopStart) {
            // RoundedCornerShape(50) is 50 percent of the height, which makes the tile a full
            // pill.
            FocusTile(onClick, modifier, RoundedCornerShape(50), 1f, false) { focused ->
                Text(
                    label,
                    modifier = Modifier
                        .background(if (focused) TvColor.focus else Color.Transparent, tileShape)
                        .padding(horizontal = TabPadH, vertical = TabPadV),
                    color = if (focused) TvColor.onFocus else if (selected) TvColor.ink else TvColor.ink70,
                    maxLines = 1,
                    style = TvText.body.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal),
                )
            }
            // Anchored at the top-end of the label box and inset by slightly less than the text
            // padding, so the 8dp dot overlaps the pill's corner.
            if (dot) Box(Modifier
                .align(Alignment.TopEnd)
                .padding(top = TabPadV - 3.dp, end = TabPadH - 6.dp)  // just outside the pill corner
                .size(DotSize)
                .background(TvColor.dot, CircleShape)
                .testTag(dotTag))
        }
        // The underline is always laid out and only turns transparent when unselected, keeping
        // every tab the same height.
        Box(
            Modifier
                .padding(top = MarkGap)
                .size(width = 16.dp, height = MarkHeight)
                .background(if (selected) TvColor.gold else Color.Transparent, RoundedCornerShape(2.dp)),
        )
    }
}

// 搜索键。圆按钮状态随焦点切换：静态 ghost 底、焦点时 focus 实底——和标签同一套模式。
@Composable
private fun SearchTab(selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A fixed 36dp circle; the gold 2dp border marks the current page, independent of focus.
    FocusTile(onClick, modifier, CircleShape, 1f, false) { focused ->
        Box(
            Modifier
                .size(SearchSize)
                .background(if (focused) TvColor.focus else TvColor.ghost, CircleShape)
                .then(if (selected) Modifier.border(2.dp, TvColor.gold, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                imageVector = TvIcons.search,
                contentDescription = "搜索",
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(
                    if (focused) TvColor.onFocus else TvColor.ink,
                ),
            )
        }
    }
}

/**
 * Public so other code can match the settle timing; measured from key release, not from focus
 * arrival.
 */
const val TAB_SETTLE_MS = 300L
private val TabPadH = 14.dp
private val TabPadV = 7.dp
/**
 * MarkGap and MarkHeight feed both the underline and the row's top-padding correction, so changing
 * them moves both together.
 */
private val MarkGap = 2.dp
private val MarkHeight = 3.dp
private val SearchSize = 36.dp
private val DotSize = 8.dp
/**
 * Colour of the divider before Library.
 */
private val DividerInk = Color(0x4DFFFFFF)
