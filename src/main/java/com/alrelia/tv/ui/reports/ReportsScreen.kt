/*
 * Shows the signed-in user's submitted reports as a vertical list on a TV screen. ReportsScreen
 * watches the view model's state and notice flows and asks it to load once on entry. The current
 * state picks exactly one body below the header: a loading row, a sign-in prompt, a failure row
 * with retry, an empty message, or one ReportTile per report. Choosing a tile goes through vm.open
 * together with onOpen, so the view model decides what happens next. ReportTile only draws one
 * MyReport, using a poster URL that the caller has already built.
 */
package com.alrelia.tv.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.core.api.MyReport
import com.alrelia.tv.core.display.reportKind
import com.alrelia.tv.core.display.reportReasonText
import com.alrelia.tv.core.display.reportTitle
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.Thumb
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

/**
 * 用户报告列表。
 */
@Composable
fun ReportsScreen(
    vm: ReportsViewModel,
    imageUrl: (path: String?, size: String) -> String,
    onOpen: (String) -> Unit,
    onSignIn: () -> Unit,
) {
    // Delegating with by makes every new emission of vm.state recompose this function, which
    // rebuilds the list contents below.
    val state by vm.state.collectAsState()
    // notice is nullable, and null hides the banner row entirely.
    val notice by vm.notice.collectAsState()

    // The Unit key starts this effect once each time the screen enters composition, not on every
    // recomposition. Coming back after the screen left composition starts a fresh load.
    LaunchedEffect(Unit) { vm.load() }

    // focusRestorer sends focus back to the child that last held it when focus re-enters the list,
    // rather than to the first item.
    LazyColumn(
        contentPadding = PaddingValues(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().focusRestorer(),
    ) {
        // A constant key keeps the header's identity stable while the items after it change with
        // state.
        item(key = "title") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 8.dp),
            ) {
                Text(
                    "报告",
                    style = TvText.title.copy(fontWeight = FontWeight.Bold, fontFamily = atomSerif),
                )
            }
        }
        // The banner sits between the header and the body, and only while notice holds text.
        notice?.let { text ->
            item(key = "notice") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.background(TvColor.raised).padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    Text(text, style = TvText.body.copy(color = TvColor.ink))
                }
            }
        }
        // Binding the delegated state to a local val allows smart casts, so current.text and
        // current.items can be read in their branches.
        when (val current = state) {
            // Loading and SignedOut are matched as single objects. Failed and Ready use is checks
            // because they carry data.
            ReportsViewModel.State.Loading -> item(key = "loading") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(vertical = 18.dp),
                ) {
                    Text("读取报告…", style = TvText.body)
                }
            }
            // This branch offers two actions: onSignIn hands control to the caller, while retry
            // stays on this screen and runs the load again.
            ReportsViewModel.State.SignedOut -> item(key = "signin") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.padding(vertical = 16.dp),
                ) {
                    Text("登录后查看你提交的用户报告。", style = TvText.body)
                    FocusTile(onClick = onSignIn, modifier = Modifier, focusedScale = 1.04f) { focused ->
                        Text(
                            text = "返回登录",
                            style = TvText.body.copy(
                                fontWeight = FontWeight.Bold,
                                color = if (focused) TvColor.gold else TvColor.ink90,
                            ),
                            modifier = Modifier
                                .background(if (focused) TvColor.raised else TvColor.card, tileShape)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                    // Retrying from the signed-out state calls the same vm.load as the initial
                    // effect, so its result flows back through state.
                    FocusTile(onClick = { vm.load() }, modifier = Modifier, focusedScale = 1.04f) { focused ->
                        Text(
                            text = "重试",
                            style = TvText.body.copy(
                                fontWeight = FontWeight.Bold,
                                color = if (focused) TvColor.gold else TvColor.ink90,
                            ),
                            modifier = Modifier
                                .background(if (focused) TvColor.raised else TvColor.card, tileShape)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            is ReportsViewModel.State.Failed -> item(key = "failed") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.padding(vertical = 16.dp),
                ) {
                    // The failure message comes from the Failed state itself and is drawn in the
                    // warning colour, next to a retry tile.
                    Text(current.message, style = TvText.body.copy(color = TvColor.warning))
                    FocusTile(onClick = { vm.load() }, modifier = Modifier, focusedScale = 1.04f) { focused ->
                        Text(
                            text = "重试",
                            style = TvText.body.copy(
                                fontWeight = FontWeight.Bold,
                                color = if (focused) TvColor.gold else TvColor.ink90,
                            ),
                            modifier = Modifier
                                .background(if (focused) TvColor.raised else TvColor.card, tileShape)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            is ReportsViewModel.State.Ready -> {
                // An empty Ready list gets one placeholder item, so the list never shrinks to just
                // the header.
                if (current.items.isEmpty()) {
                    item(key = "empty") {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("暂无报告", style = TvText.body.copy(fontWeight = FontWeight.Bold))
                            }
                        }
                    }
                } else {
                    // The key joins kind and id, so reports of different kinds can share an id.
                    // For example, kind A with id 42 gives "A:42". LazyColumn rejects duplicate
                    // keys, so each kind and id pair must be unique within items. Every tile asks
                    // imageUrl for the "w154" size of its poster path, and its click passes both
                    // the report and onOpen to vm.open.
                    itemsIndexed(
                        current.items,
                        key = { _, report -> "${report.kind}:${report.id}" },
                    ) { index, report ->
                        // The first report takes focus when the list shows, or the one that last
                        // held it when the page comes back.
                        ReportTile(
                            report = report,
                            posterUrl = imageUrl(report.media?.posterPath, "w154"),
                            onClick = { vm.open(report, onOpen) },
                            modifier = Modifier.remembered(vm.focus, "${report.kind}:${report.id}", index == 0),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one report as a full-width focusable card with a thumbnail on the left and a text column
 * on the right.
 */
@Composable
private fun ReportTile(
    report: MyReport,
    posterUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The scale on focus is kept small because the tile already spans the list width, and a larger
    // scale would push it past the padding.
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        focusedScale = 1.01f,
    ) { focused ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focused) TvColor.raised else TvColor.card,
                    tileShape,
                )
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            // The title is passed to Thumb along with the URL, the same text shown in the header
            // row beside it.
            Thumb(reportTitle(report), posterUrl)
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.weight(1f),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title whatever width is left and lets it end in an
                    // ellipsis, while the status label keeps its natural width.
                    Text(
                        text = reportTitle(report),
                        style = TvText.section.copy(
                            fontWeight = FontWeight.Bold,
                            fontFamily = atomSerif,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Only the exact state "open" shows as in progress. Any other value, including
                    // an empty string, shows as handled.
                    Text(
                        if (report.state == "open") "处理中" else "已处理",
                        style = TvText.meta,
                        color = TvColor.ink70,
                        maxLines = 1,
                    )
                }
                // Kind and reason share one row, each clipped to a single line, with the kind
                // highlighted in the bright gold colour.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        reportKind(report),
                        style = TvText.meta.copy(color = TvColor.goldBright),
                        maxLines = 1,
                    )
                    Text(
                        reportReasonText(report),
                        style = TvText.meta,
                        maxLines = 1,
                    )
                }
                // The note row is added only when the note has text, and long notes are cut to one
                // line with an ellipsis.
                if (report.note.isNotEmpty()) {
                    Text(
                        report.note,
                        style = TvText.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The reply has no maxLines, so a long reply wraps in full and makes the tile
                // taller.
                if (report.reply.isNotEmpty()) {
                    Text(
                        "回复：${report.reply}",
                        style = TvText.body.copy(color = TvColor.goldBright),
                    )
                }
                // The creation time goes through dateText and always closes the column as a single
                // caption line.
                Text(dateText(report.createdAt), style = TvText.caption, maxLines = 1)
            }
        }
    }
}

/*
 * Holds three fixed list-item lambdas for the reports list: the page title, a loading message and
 * an empty-state hint, each run inside a LazyItemScope.
 */
/**
 * None of these lambdas captures any state, so each val is created once and the same instance is
 * reused wherever the list places it.
 */
private object ReportsScreenSingletons {
    val titleItem: @Composable LazyItemScope.() -> Unit = {
        Text("我的反馈", style = TvText.pageTitle)
    }

    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Message("正在读取反馈…")
    }

    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Message("还没有反馈过，在影片详情页可以反馈资源问题")
    }
}
