/*
 * Renders the watchlist page from six state flows on the view model, which holds the groups,
 * editing mode, the picked set, the notice and the load error. A lazy column shows one of four
 * things: a sign-in prompt, a loading placeholder, an empty item, or an optional notice followed
 * by a header and a row for each non-empty group. A floating top bar sits above the list, and a
 * spacer of the same measured height sits at the top of the list. Back press and leaving the page
 * both end editing. Focus moves between the first group's header button and its first item
 * whenever editing flips. Transfers go through VersionSheet, which is driven by vm.entry.
 */
package com.alrelia.tv.ui.watchlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.WatchItem
import com.alrelia.tv.core.display.agoText
import com.alrelia.tv.core.display.badgeText
import com.alrelia.tv.core.display.updateLine
import com.alrelia.tv.ui.components.ActionPoster
import com.alrelia.tv.ui.components.CaptionedPoster
import com.alrelia.tv.ui.components.entersAt
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.LocalNavUp
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.components.PageSpinner
import com.alrelia.tv.ui.components.QualityBadge
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.refocusWhenLost
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.components.upToTab
import com.alrelia.tv.ui.theme.pageGlow
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.transfer.VersionSheet
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

/**
 * Every update card has this fixed width, so cards in a row line up no matter how long their text
 * is.
 */
private val CardWidth = 400.dp
private val RowPosterWidth = 96.dp
/**
 * Poster width inside an update card; the 2:3 aspect ratio below sets its height from this value.
 */
private val CardPosterWidth = 72.dp

/**
 * 我的追播页：有更新 / 可转存 / 等待上架 三组条目。
 * 编辑态可批量移除；转存弹版本清单（VersionSheet）。
 *
 * @param vm           追播 ViewModel
 * @param imageUrl     封面 URL 生成
 * @param topBar       顶栏
 * @param onOpen       打开条目
 * @param onTransfer   「转存」回调（版本清单中选定版本后）
 * @param onSignIn     未登录引导「去登录」
 */
@Composable
fun WatchlistScreen(
    vm: WatchlistViewModel,
    imageUrl: (String?, String) -> String,
    topBar: @Composable () -> Unit,
    onOpen: (Media) -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onSignIn: () -> Unit,
) {
    // Each collectAsState recomposes the screen when its flow emits, so every branch below always
    // reflects the view model's latest values.
    val signedIn by vm.signedIn.collectAsState()
    val groups by vm.groups.collectAsState()
    val editingState = vm.editing.collectAsState()
    val editing by editingState
    val pickedState = vm.picked.collectAsState()
    val picked by pickedState
    val notice by vm.notice.collectAsState()
    val loadError by vm.loadError.collectAsState()

    // 打开页 / 登录状态变化时各拉一次
    LaunchedEffect(vm, signedIn) { vm.load() }
    // 编辑态拦截返回：先退出编辑
    BackHandler(enabled = editing) { vm.cancelEditing() }
    // 离开页面时退出编辑态
    DisposableEffect(vm) { onDispose { vm.cancelEditing() } }
    // 离开页面时收起版本清单
    DisposableEffect(vm) { WatchlistDisposableEffect(vm) }

    // headFocus 挂在组标题的「编辑」/「移除」按钮上；firstTitle 挂在首组首个条目上
    val headFocus = remember { FocusRequester() }
    // Only the first item of the top group attaches this requester, so focusing it fails quietly
    // when that group has no items. The Down-key handler then falls back to vm.focus.focusFirst().
    val firstTitle = remember { FocusRequester() }
    // The same list state drives three things: the scroll position, the top bar's offset, and the
    // scroll back to item 0 when the top bar gains focus.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 顶栏实测高度：列表首项用同高 spacer 占位
    var topBarHeightPx by rememberSaveable { mutableIntStateOf(0) }
    // This can be null; the lost-focus fallback below calls tryFocus on it only when it exists.
    val navUp = LocalNavUp.current
    // editing 翻转（进入/退出编辑）时挪焦点
    var wasEditing by remember { mutableStateOf(editing) }

    // 进入编辑：焦点落首个条目；退出编辑：焦点落回组标题按钮
    LaunchedEffect(editing) {
        // The effect also runs on first composition, when wasEditing already equals editing. This
        // check stops focus from moving on page open and limits it to real flips.
        if (editing != wasEditing) {
            wasEditing = editing
            // Waiting one frame lets recomposition swap the header buttons first. The requester
            // then points at the button that exists now: 移除 after entering editing, 编辑 after
            // leaving it.
            awaitFrame()
            // requestFocus throws IllegalStateException when the requester is not attached to any
            // node. The catch turns that case into a no-op.
            try {
                (if (editing) firstTitle else headFocus).requestFocus()
            } catch (e: IllegalStateException) {
                // 目标节点可能已被移除
            }
        }
    }

    // When focus is lost inside the page, vm.focus.refocus() is tried first. NavUp is used only
    // when that call returns false.
    Box(Modifier.fillMaxSize().background(pageGlow).refocusWhenLost {
        // 失焦兜底：页内恢复不了时落回 NavUp
        if (!vm.focus.refocus() && navUp != null) navUp.tryFocus()
    }) {
        // The top spacer and the page body both come through this list, so the floating top bar
        // never covers the first real item until the user scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = TvSpace.safeV),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 顶栏占位
            item(key = "topBar") {
                // topBarHeightPx is 0 until onSizeChanged measures the bar, so the spacer has no
                // height on the very first frame. rememberSaveable keeps the measured value across
                // recreation.
                Spacer(Modifier.height(with(LocalDensity.current) { topBarHeightPx.toDp() }))
            }

            // Copying the delegated state into a local val lets the null check below smart-cast
            // current for the later branches.
            val current = groups
            when {
                // 没登录：追播需要登录
                !signedIn -> item(key = "signin") {
                    SignInPrompt(onSignIn, vm)
                }
                // 已登录但分组还没到
                current == null -> item(key = "reading") {
                    ReadingPlaceholder(vm, loadError)
                }
                // This branch is reached only when all three groups are empty, and it shows a
                // single empty item. The notice banner is never shown here.
                current.updates.isEmpty() && current.ready.isEmpty() && current.waiting.isEmpty() ->
                    item(key = "empty") { EmptyWatchlistItem() }
                else -> {
                    // The filter keeps the order Update, Ready, Waiting and drops empty groups.
                    // For example, if updates is empty while ready has 2 items and waiting has 1,
                    // the result is [Ready, Waiting]. Ready then becomes the top group that
                    // carries the edit buttons and the focus requesters.
                    val shownGroups = listOf(
                        Kind.Update to current.updates,
                        Kind.Ready to current.ready,
                        Kind.Waiting to current.waiting,
                    ).filter { it.second.isNotEmpty() }
                    // The notice is placed above the first group header and is shown only when the
                    // view model holds a message.
                    notice?.let { msg ->
                        item(key = "notice") { NoticeBanner(msg) }
                    }

                    // Current time in epoch seconds, read once per list composition. Every card's
                    // relative time is measured from this same value.
                    val nowSec = System.currentTimeMillis() / 1000
                    shownGroups.forEachIndexed { i, (kind, items) ->
                        val isTop = i == 0
                        // Keys are built from kind.tag, which is unique per kind. Lazy items
                        // therefore keep their identity when a group appears or disappears.
                        item(key = "head-${kind.tag}") {
                            GroupHeader(
                                kind = kind, count = items.size, showEdit = isTop,
                                model = vm, editing = editing,
                                picked = picked.size, toEditing = headFocus,
                            )
                        }
                        // The whole group is one lazy item; its cards are laid out inside
                        // GroupRowItem. Only the top group acts as the focus restore zone.
                        item(key = "row-${kind.tag}") {
                            GroupRowItem(
                                top = isTop, firstTitle = firstTitle,
                                kind = kind, list = items, vm = vm,
                                picked = pickedState, editing = editingState,
                                onTransfer = onTransfer,
                                onOpen = onOpen, poster = imageUrl,
                                now = nowSec, head = headFocus,
                                )
                        }
                    }
                }
            }
        }

        // 顶栏浮于正文上；首项滚动时随之上移，首项滚出后整体移出
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { topBarHeightPx = it.height }
                .offset {
                    // While the spacer is the first visible item, the bar moves up by the spacer's
                    // scroll offset. After that it moves up by its full height. Example with a 120
                    // px bar: scrolled 40 px gives an offset of -40; first index 1 gives -120,
                    // which puts the bar fully off screen.
                    IntOffset(
                        0,
                        -(if (listState.firstVisibleItemIndex == 0) {
                            listState.firstVisibleItemScrollOffset
                        } else {
                            topBarHeightPx
                        }),
                    )
                }
                // 顶栏获得焦点时把列表滚回顶部
                .onFocusChanged { st ->
                    if (st.hasFocus) scope.launch { scrollToTop(listState) }
                }
                .onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionDown) {
                        // 向下：先试首个条目，不行再交给页内焦点入口
                        firstTitle.tryFocus(FocusDirection.Down) || vm.focus.focusFirst()
                    } else {
                        // Returning false lets every other key, including Down key-up, pass
                        // through to normal focus handling.
                        false
                    }
                },
        ) { topBar() }

        // 转存：弹版本清单，选中版本后回调 onTransfer
        VersionSheet(entry = vm.entry, onTransfer = onTransfer)
    }
}

/**
 * Only the top group's header gets the edit controls. The 移除 label shows the current size of the
 * picked set, such as "移除 3 部".
 */
@Composable

private fun GroupHeader(
    kind: Kind,
    count: Int,
    showEdit: Boolean,
    model: WatchlistViewModel,
    editing: Boolean,
    picked: Int,
    toEditing: FocusRequester,
) {
    // 组标题行：showEdit 时右端给「编辑」，编辑态换成「移除 N 部」与「取消」
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = TvSpace.safeH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title and count fill the free width, which pushes the buttons to
        // the right edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = when (kind) {
                    Kind.Update -> "有更新"
                    Kind.Ready -> "可转存"
                    Kind.Waiting -> "等待上架"
                },
                style = TvText.section,
            )
            Text(text = "$count 部", style = TvText.caption)
        }
        // Lower groups show only their title and count, so only one set of edit controls exists on
        // the page.
        if (showEdit) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (editing) {
                    // The remove button carries toEditing only in editing mode, and the edit
                    // button carries it otherwise. The same requester therefore always resolves to
                    // whichever of the two buttons is present.
                    TvButton(
                        text = "移除 $picked 部",
                        onClick = model::removePicked,
                        modifier = Modifier.testTag("watch-remove")
                            .focusRequester(toEditing).upToTab(),
                    )
                    // The cancel button has no requester; focus returns after editing through the
                    // other button.
                    TvButton(
                        text = "取消",
                        onClick = model::cancelEditing,
                        modifier = Modifier.testTag("watch-cancel").upToTab(),
                    )
                } else {
                    TvButton(
                        text = "编辑",
                        onClick = model::startEditing,
                        modifier = Modifier.testTag("watch-edit")
                            .focusRequester(toEditing).upToTab(),
                    )
                }
            }
        }
    }
}

/**
 * 有更新卡：聚焦放大 1.04 的横卡，封面 + 更新摘要 + 相对时间；
 * 右端「转存」徽章随焦点变色，编辑态改为选中标记。
 */
@Composable

private fun UpdateCard(
    item: WatchItem, posterUrl: String?, nowSec: Long,
    editing: Boolean, picked: Boolean, onClick: () -> Unit,
    modifier: Modifier,
) {
    // semantics selected exposes the picked state to accessibility services and to tests, because
    // the check mark alone is only visual.
    FocusTile(
        onClick = onClick,
        modifier = modifier.width(CardWidth).semantics { selected = picked },
        focusedScale = 1.04f,
    ) { focused ->
        Row(
            Modifier.fillMaxWidth()
                .background(if (focused) TvColor.raised else TvColor.card, tileShape)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 封面
            Box(Modifier.width(CardPosterWidth).aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp)).background(TvColor.defaultTint)) {
                // With no poster URL, the title is drawn over the tint background in up to three
                // lines instead.
                if (posterUrl != null) {
                    AsyncImage(
                        model = posterUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        item.media.title,
                        modifier = Modifier.align(Alignment.Center).padding(4.dp),
                        maxLines = 3,
                        style = TvText.caption.copy(color = TvColor.ink, fontWeight = FontWeight.Bold),
                    )
                }
                // Declared after the image inside the Box, the badge is drawn over the poster at
                // its top-start corner.
                QualityBadge(
                    text = badgeText(item.media.badge),
                    modifier = Modifier.align(Alignment.TopStart).padding(3.dp),
                    compact = true,
                )
            }
            // 文字列
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The title is limited to one line so that the update summary and the time line
                // keep their space within the fixed card width.
                Text(item.media.title, style = TvText.section,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 更新摘要
                Text(
                    text = updateLine(item),
                    style = TvText.meta.copy(color = TvColor.goldBright),
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // 相对更新时间
                item.update?.let { u ->
                    Text(
                        text = agoText(u.at, nowSec),
                        style = TvText.caption,
                        maxLines = 1,
                    )
                }
            }
            // 转存徽章 / 编辑态选中标记
            if (editing) {
                // In editing mode an unpicked card shows nothing in this slot, and the transfer
                // badge is hidden.
                if (picked) PickedMark(Modifier)
            } else {
                // The badge background and text color follow the tile's focused flag, so the badge
                // looks active only on the focused card.
                Box(
                    Modifier
                        .background(
                            if (focused) TvColor.focus else TvColor.ghost,
                            RoundedCornerShape(TvSpace.button),
                        )
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text(
                        "转存",
                        maxLines = 1,
                        style = TvText.meta.copy(
                            color = if (focused) TvColor.onFocus else TvColor.ink,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * 编辑态选中标记。
 */
@Composable

private fun PickedMark(modifier: Modifier) {
    // A 28 dp gold circle with a centered check mark.
    Box(modifier.size(28.dp).background(TvColor.gold, CircleShape),
        contentAlignment = Alignment.Center) {
        Text("✓", style = TvText.meta.copy(color = TvColor.onGold, fontWeight = FontWeight.Bold))
    }
}

/**
 * 未登录：追播需要登录；按钮去登录页。
 */
@Composable
private fun SignInPrompt(onSignIn: () -> Unit, vm: WatchlistViewModel) {
    Box(Modifier.padding(horizontal = TvSpace.safeH)) {
        ActionPoster(
            title = "登录后查看想看",
            hint = "在详情页按「想看」加进来的片，有更新会在这里提醒。",
            button = "去登录",
            onClick = onSignIn,
            modifier = Modifier.testTag("watch-signin")
                .remembered(vm.focus, "watch-signin", first = true).upToTab(),
        )
    }
}

/**
 * 已登录、分组未到：读取中；读取失败时给出原因与重试。
 */
@Composable
private fun ReadingPlaceholder(vm: WatchlistViewModel, loadError: String?) {
    Box(Modifier.padding(horizontal = TvSpace.safeH)) {
        if (loadError == null) {
            PageSpinner()
        } else {
            ErrorRetry(
                message = loadError,
                onRetry = vm::load,
                buttonModifier = Modifier.testTag("watch-retry")
                    .remembered(vm.focus, "watch-retry", first = true).upToTab(),
            )
        }
    }
}

/**
 * 编辑态提示（如移除失败）。
 */
@Composable
private fun NoticeBanner(msg: String) {
    Text(
        msg,
        modifier = Modifier.padding(horizontal = TvSpace.safeH).testTag("watch-notice"),
        style = TvText.body.copy(color = TvColor.warning),
    )
}

/**
 * 条目点击：编辑态切换选中；有更新的条目走转存（经 vm.entry 弹版本清单）；其余打开详情。
 */
private fun WatchlistItemClick(
    item: WatchItem,
    kind: Kind,
    id: String,
    editing: State<Boolean>,
    vm: WatchlistViewModel,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    onOpen: (Media) -> Unit,
): () -> Unit = {
    // editing is read at click time, so one handler serves both modes.
    when {
        editing.value -> vm.pick(id)
        kind == Kind.Update -> vm.entry.start(id, onTransfer = onTransfer)
        else -> onOpen(item.media)
    }
}

/*
 * Renders one Watchlist row as a lazy horizontal strip with one card per WatchItem, keyed by media
 * id. Each item builds a focus modifier from the row's kind and position, remembers a click
 * handler, then draws either an UpdateCard or a CaptionedPoster with a picked mark on top.
 * Selection and edit mode arrive as State holders and are read during composition, so changes to
 * either recompose the items.
 */
// Draws one Watchlist media row as a horizontal poster strip; the card style,
// caption and focus IDs depend on the row kind.
@Composable
private fun LazyItemScope.GroupRowItem(
    list: List<WatchItem>,
    kind: Kind,
    top: Boolean,
    picked: State<Set<String>>,
    editing: State<Boolean>,
    firstTitle: FocusRequester,
    head: FocusRequester,
    vm: WatchlistViewModel,
    now: Long,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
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
                    posterUrl = poster(item.media.posterPath, "w185"),
                    nowSec = now,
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

// Renders the empty-watchlist message as a lazy-list item inside the list's scope.
@Composable
private fun LazyItemScope.EmptyWatchlistItem() {
    // Horizontal inset comes from TvSpace.safeH, and vertical spacing is a fixed 16 dp.
    Message(
        text = "还没有想看的片，在详情页按「想看」加进来",
        modifier = Modifier.padding(horizontal = TvSpace.safeH, vertical = 16.dp),
    )
}

// Resets a lazy list instantly, without animation, to its first item.
private suspend fun scrollToTop(list: LazyListState) {
    // Scrolls the list back to its first item.
    list.scrollToItem(0)
}

// Dismisses the view model's entry when the effect leaves the composition.
private class WatchlistDisposableEffect(private val vm: WatchlistViewModel) : DisposableEffectResult { override fun dispose() = vm.entry.dismiss() }
