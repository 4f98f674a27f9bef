/*
 * Shows a TV list of transfer records and, for one chosen record, a full-screen form for reporting
 * a problem with it. Both views are driven by three RecordsViewModel flows: state, notice and
 * reporting. RecordsScreen loads the data once. While a record is being reported it shows
 * ReportForm. Otherwise it shows a lazy list whose body follows the load state. Each RecordTile
 * builds its title, poster, folder label and report status from a Transfer, and clicking a tile
 * starts a report. When reportId is given, that record's form opens by itself once the list is
 * Ready.
 */
package com.alrelia.tv.ui.records

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.display.recordState
import com.alrelia.tv.core.display.transferReportReasons
import com.alrelia.tv.core.display.versionTitle
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.Thumb
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvTextField
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

/**
 * imageUrl is only passed through to vm.posterUrl. reportId names a record whose report form
 * should open without a click.
 */
@Composable
fun RecordsScreen(
    vm: RecordsViewModel,
    imageUrl: (String?, String) -> String,
    reportId: String?,
    onSignIn: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val notice by vm.notice.collectAsState()
    val reporting by vm.reporting.collectAsState()
    // Keyed on reportId, so a new reportId resets the flag and may open a form again. The same id
    // opens at most once, even though the effect below reruns on every state change.
    var reportOpened by remember(reportId) { mutableStateOf(false) }
    // The Unit key makes load run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // This reruns on every state emission, so it simply waits until state becomes Ready. The local
    // copy lets the delegated property smart-cast.
    LaunchedEffect(reportId, state) {
        val current = state
        if (reportId != null && !reportOpened && current is RecordsViewModel.State.Ready) {
            reportOpened = true
            // The flag is already set before the lookup. If no item has this id, nothing opens and
            // later reloads do not try again.
            current.items.find { it.id == reportId }?.let(vm::startReport)
        }
    }

    // The local copy allows the smart cast. While reporting is non-null, the form replaces the
    // whole list, and the early return skips the LazyColumn entirely.
    val pending = reporting
    if (pending != null) {
        ReportForm(vm, pending, notice)
        return
    }

    // When focus comes back into the list, for example after the form closes, focusRestorer
    // returns it to the item that last had focus rather than the first one.
    LazyColumn(
        Modifier.fillMaxSize().focusRestorer(),
        contentPadding = PaddingValues(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title", content = titleItem)
        // The notice sits under the title in every load state, not only in Ready.
        notice?.let { message -> item(key = "notice") { NoticeItem(message) } }
        when (val current = state) {
            RecordsViewModel.State.Loading -> item(key = "loading", content = loadingItem)
            RecordsViewModel.State.SignedOut -> item(key = "signin") { SignInItem(onSignIn = onSignIn, model = vm) }
            is RecordsViewModel.State.Failed -> item(key = "failed") { FailedItem(current, vm) }
            is RecordsViewModel.State.Ready -> {
                // An empty list shows this message. The itemsIndexed below then emits nothing.
                if (current.items.isEmpty()) item(key = "empty", content = emptyItem)
                // Items are keyed by transfer id, so ids must be unique within items. The poster
                // is null when the transfer has no media or no poster. The folder label is the
                // path this device remembered for the transfer id.
                itemsIndexed(current.items, key = { _, item -> item.id }) { index, transfer ->
                    RecordTile(
                        transfer = transfer,
                        posterUrl = transfer.media?.let { vm.posterUrl(it, imageUrl) },
                        folder = current.folders[transfer.id],
                        onClick = { vm.startReport(transfer) },
                        modifier = Modifier.initialFocus(index == 0).testTag("record-${transfer.id}"),
                    )
                }
            }
        }
    }
}

@Composable
private fun RecordTile(
    transfer: Transfer,
    posterUrl: String?,
    folder: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The tile's content is recomposed with the focused flag, which picks the background here and
    // shows the hint at the bottom.
    FocusTile(onClick = onClick, modifier = modifier.fillMaxWidth(), focusedScale = 1.01f) { focused ->
        Row(
            Modifier.fillMaxWidth().background(if (focused) TvColor.raised else TvColor.card, tileShape)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The thumbnail text falls back to the first file name, or to an empty string when
            // there are no files.
            Thumb(transfer.media?.title ?: transfer.files.firstOrNull()?.name.orEmpty(), posterUrl)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty media title counts as missing. For example, files a.mkv, b.mkv and
                // c.mkv give "a.mkv 等 3 项". A single file gives just its name. No media and no
                // files give "转存任务".
                val title = transfer.media?.title?.takeIf { it.isNotEmpty() }
                    ?: transfer.files.firstOrNull()?.name?.let { base ->
                        if (transfer.files.size > 1) "$base 等 ${transfer.files.size} 项" else base
                    }
                    ?: "转存任务"
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        style = TvText.section.copy(fontWeight = FontWeight.Bold, fontFamily = atomSerif),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the exact state string "FAILED" gets the danger colour. Every other
                    // state uses ink70.
                    Text(
                        recordState(transfer.state),
                        color = if (transfer.state == "FAILED") TvColor.danger else TvColor.ink70,
                        style = TvText.meta,
                        maxLines = 1,
                    )
                }
                // A version line appears only when versionTitle returns a non-empty label.
                transfer.version?.let { version ->
                    versionTitle(version).takeIf { it.isNotEmpty() }?.let { label ->
                        Text(label, style = TvText.meta.copy(color = TvColor.goldBright), maxLines = 1)
                    }
                }
                folder?.let { label ->
                    Text("保存到 $label", style = TvText.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The detail is appended after " · " only when it is non-empty. Up to two lines
                // are shown.
                Text(
                    dateText(transfer.createdAt) + if (transfer.detail.isNotEmpty()) " · ${transfer.detail}" else "",
                    style = TvText.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // reportPending marks a result the server has not recorded yet.
                if (transfer.reportPending) {
                    Text("结果尚未同步到服务器，联网后会自动补报", style = TvText.body.copy(color = TvColor.goldBright))
                }
                // A report in the "open" state shows as in progress. Any other state shows as
                // handled, with the reply added after a colon only when the reply is non-empty.
                transfer.report?.let { report ->
                    Text(
                        if (report.state == "open") "已反馈 · 处理中"
                        else "已处理" + report.reply.takeIf { it.isNotEmpty() }?.let { "：$it" }.orEmpty(),
                        style = TvText.body.copy(color = TvColor.goldBright),
                    )
                }
                // The hint is hidden only while an open report exists, so it still shows for
                // handled reports.
                if (focused && transfer.report?.state != "open") {
                    Text("按确认键反馈问题", style = TvText.caption)
                }
            }
        }
    }
}

/**
 * The chosen reason and the note live only in this composition. They start empty each time the
 * form opens, because the form leaves composition when reporting becomes null.
 */
@Composable
private fun ReportForm(model: RecordsViewModel, transfer: Transfer, notice: String?) {
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // The back key cancels the report instead of leaving the screen, which returns to the list.
    BackHandler(onBack = model::cancelReport)
    Column(
        Modifier.fillMaxSize().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
    ) {
        Text("反馈问题", style = TvText.pageTitle)
        Text(
            transfer.media?.title?.takeIf { it.isNotEmpty() } ?: transfer.files.firstOrNull()?.name ?: "转存任务",
            style = TvText.meta,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gapSm)) {
            // Each reason becomes a pill-shaped tile, and the first one takes initial focus. The
            // selected semantics expose which reason is chosen.
            transferReportReasons.entries.forEachIndexed { index, (value, label) ->
                FocusTile(
                    onClick = { reason = value },
                    modifier = Modifier.initialFocus(index == 0).semantics { selected = reason == value }
                        .testTag("reason-$value"),
                    shape = RoundedCornerShape(50),
                    1f,
                    false,
                ) { focused ->
                    val color = when {
                        // Focus takes precedence over selection, so a focused chosen reason uses
                        // the focus colours and not gold.
                        focused -> TvColor.onFocus
                        reason == value -> TvColor.goldBright
                        else -> TvColor.ink
                    }
                    val background = when {
                        focused -> TvColor.focus
                        reason == value -> TvColor.goldSoft
                        else -> TvColor.ghost
                    }
                    Text(
                        label,
                        Modifier.background(background, tileShape).padding(horizontal = 18.dp, vertical = 6.dp),
                        color = color,
                        style = TvText.meta,
                    )
                }
            }
        }
        TvTextField(
            value = note,
            onValueChange = { note = it },
            placeholder = "补充说明（选填；选择「其他」时必填）",
            modifier = Modifier.testTag("report-note"),
            width = 760.dp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
            // The reason may still be null and the note may be empty. The form does not check
            // either one and hands both to model.report unchanged.
            TvButton("提交反馈", onClick = { model.report(reason, note) })
            TvButton("取消", onClick = model::cancelReport)
        }
        // Whatever message the view model publishes in notice appears below the buttons.
        notice?.let { message -> Text(message, style = TvText.body.copy(color = TvColor.goldBright)) }
    }
}

/*
 * Three fixed composable items for the records list: the page title, a loading message and an
 * empty-list message. Each lambda is created once and reused wherever the list needs it.
 */
private val titleItem: @Composable LazyItemScope.() -> Unit =
    { Text(text = "转存记录", style = TvText.pageTitle) }
private val loadingItem: @Composable LazyItemScope.() -> Unit =
    { Message(text = "正在读取转存记录…") }
private val emptyItem: @Composable LazyItemScope.() -> Unit =
    { Message(text = "还没有转存记录") }

/** 列表顶部的反馈提示。 */
@Composable
private fun NoticeItem(message: String) {
    Text(message, style = TvText.body.copy(color = TvColor.goldBright))
}

/** 未登录：去登录，或登录后回来重试。 */
@Composable
private fun SignInItem(onSignIn: () -> Unit, model: RecordsViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
        Text("登录后查看你的转存记录。", style = TvText.body)
        TvButton("扫码登录", onSignIn, Modifier.initialFocus().testTag("records-signin"))
        TvButton("重试", { model.load() })
    }
}

/** 读取失败：消息 + 重试。 */
@Composable
private fun FailedItem(failed: RecordsViewModel.State.Failed, model: RecordsViewModel) {
    ErrorRetry(failed.message, model::load, autoFocus = true, buttonModifier = Modifier.testTag("records-retry"))
}
