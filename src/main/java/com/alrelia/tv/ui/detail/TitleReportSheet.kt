/*
 * Draws a right-edge overlay panel for reporting a problem with the current title, driven by state
 * flows on DetailViewModel. The view model's reporting flag decides whether anything is composed
 * at all. The chosen reason tag and the note text live only inside the panel, and both are passed
 * to submitReport when submit is clicked. The view model's busy and error flows come back into the
 * panel as a dimmed button and a red error line. Each reason tag is drawn by the private Reason
 * tile, which sends its click up to the panel's single-choice state.
 */
package com.alrelia.tv.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.core.display.titleReportReasons
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvTextField
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

/**
 * Also sets the note field width below: 500dp minus twice SheetPadding gives 444dp, which is the
 * column's inner width.
 */
private val SheetWidth = 500.dp
private val SheetPadding = 28.dp

/**
 * “反馈这部片”面板：问题标签 + 补充说明 + 提交。
 *
 * Back 关闭面板。
 */
@Composable
fun TitleReportSheet(vm: DetailViewModel) {
    val reporting by vm.reporting.collectAsState()
    // Returning before the remember calls below takes them out of composition while the panel is
    // closed, so every reopen starts with no reason and an empty note.
    if (!reporting) return

    val reportBusy by vm.reportBusy.collectAsState()
    val reportError by vm.reportError.collectAsState()
    // Holds a single choice: null until a tag is clicked. Clicking another tag replaces it, and
    // clicking the same tag again keeps it rather than clearing it.
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // Attached only to the first reason tag and also passed to OverlayFocus, so both refer to the
    // same focus target.
    val first = remember { FocusRequester() }

    // Keyed on vm so BackHandler gets the same lambda across recompositions for as long as the
    // view model is unchanged.
    val onBack = remember(vm) { { vm.closeReport() } }
    BackHandler(onBack = onBack)
    OverlayFocus(first)

    CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
        // Full-screen translucent scrim behind the panel. CenterEnd pins the fixed-width column to
        // the right edge while the rest of the screen stays dimmed.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Column(
                modifier = Modifier.width(SheetWidth).fillMaxHeight()
                    .background(TvColor.card)
                    .padding(horizontal = SheetPadding, vertical = TvSpace.safeV + 12.dp)
                    // 焦点不离开面板。
                    .focusProperties { onExit = { cancelFocusChange() } }
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
            ) {
                Text("反馈这部片", style = TvText.formTitle.copy(fontFamily = atomSerif))

                Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gapSm), verticalAlignment = Alignment.Top) {
                    // Tags appear in the iteration order of titleReportReasons.entries, and only
                    // index 0 receives the shared requester and initial focus, so that order
                    // decides which tag is focused first. Each key is both the value stored in
                    // reason and the suffix of the tag's test tag.
                    titleReportReasons.entries.forEachIndexed { idx, (key, label) ->
                        val picked = reason == key
                        // The remember(key) call keeps one stable click lambda per tag across
                        // recompositions.
                        Reason(
                            label = label,
                            chosen = picked,
                            onClick = remember(key) { { reason = key } },
                            modifier = Modifier.testTag("title-reason-$key")
                                .then(if (idx == 0) Modifier.focusRequester(first) else Modifier)
                                .initialFocus(idx == 0),
                        )
                    }
                }

                // 输入经 `capNote` 截断。
                TvTextField(
                    value = note,
                    onValueChange = { note = capNote(it) },
                    placeholder = "补充说明（可选）",
                    modifier = Modifier.testTag("title-report-note"),
                    width = SheetWidth - SheetPadding * 2,
                )

                // 提交中只压暗，不禁用。
                TvButton(
                    "提交",
                    onClick = { vm.submitReport(reason, note) },
                    modifier = Modifier.testTag("title-report-submit").alpha(if (reportBusy) .5f else 1f),
                )

                // Shows the view model's error string under the submit button only while it is
                // non-null.
                reportError?.let { err ->
                    Text(err, modifier = Modifier.testTag("title-report-error"), color = TvColor.danger, style = TvText.meta)
                }
            }
        }
    }
}

/** 标签的选中与聚焦只用颜色区分。 */
@Composable
private fun Reason(label: String, chosen: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Focus wins over selection for both the text and background colours, so a focused chosen tag
    // looks the same as a focused unchosen one. The selected semantics flag still exposes the
    // choice. RoundedCornerShape(50) means a 50 percent corner radius, which gives a pill shape.
    FocusTile(onClick, modifier.semantics { selected = chosen }, RoundedCornerShape(50), 1f, false) { focused ->
        Text(
            label,
            color = if (focused) TvColor.onFocus else if (chosen) TvColor.goldBright else TvColor.ink,
            style = TvText.meta,
            modifier = Modifier
                .background(
                    when { focused -> TvColor.focus; chosen -> TvColor.goldSoft; else -> TvColor.ghost },
                    tileShape,
                )
                .padding(horizontal = 18.dp, vertical = 6.dp),
        )
    }
}
