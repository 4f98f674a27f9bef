/*
 * Shows the upgrade modal, driven by the controller's flows. The dialogOpen and state flows decide
 * whether the modal draws at all, and stage picks the step that Steps renders inside a single
 * card. Every step puts its main control on the shared primary FocusRequester, and the card's
 * focus group refuses to let focus leave, so the D-pad stays inside the modal. Back presses are
 * routed by the current stage. In the prompt step, D-pad up and down over the button row scroll
 * the release notes instead of moving focus.
 */
package com.alrelia.tv.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.AppRelease
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.core.update.mbText
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.update.Stage
import com.alrelia.tv.update.UpdateController
import kotlinx.coroutines.launch

/**
 * Body text of the Permission step when settingsMissing is false, shown beside the button that
 * calls openSettings.
 */
private const val ASK_PERMISSION = "在设置里找到阿童木，打开『允许安装未知应用』，然后返回这里"
/**
 * Shown instead when settingsMissing is true; the step then offers retry rather than openSettings.
 */
private const val SETTINGS_MISSING = "请在电视的 设置 → 安全（或应用）里允许阿童木安装未知来源应用，然后回来重试。也可以到官网下载最新安装包。"

/**
 * Fixed card width; the notes, progress bar and button rows all lay out within it.
 */
private val DialogWidth = 600.dp

/**
 * The upgrade modal. The same window hosts the whole flow so focus never leaves it between steps.
 * It overrides [LocalAutoFocus] to always on.
 */
@Composable
fun UpdateDialog(updates: UpdateController) {
    // Both flows are collected before the early return, so the dialog recomposes as soon as either
    // one changes.
    val open by updates.dialogOpen.collectAsState()
    val state by updates.state.collectAsState()
    // Only an Optional state carries a release. Any other state renders nothing, even while
    // dialogOpen is true.
    val release = (state as? UpdateState.Optional)?.release
    if (!open || release == null) return

    // The BackHandler below reads stage.value directly, so it acts on the stage at the moment of
    // the press rather than the one captured at composition.
    val stage by updates.stage.collectAsState()
    val primary = remember { FocusRequester() }
    // Back cancels a running download and is swallowed while verifying. In every other stage it
    // dismisses through later.
    BackHandler {
        when (updates.stage.value) {
            is Stage.Downloading -> updates.cancel()
            Stage.Verifying -> Unit
            else -> updates.later()
        }
    }
    // The same requester is handed to each step's main control, so one requester follows whichever
    // step is showing.
    OverlayFocus(primary)

    CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
        // Full-screen scrim that dims what is behind and centres the card, padded only vertically
        // by the safe margin.
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .background(Color(0xCC000000))
                    .padding(horizontal = 0.dp, vertical = TvSpace.safeV)
                    .testTag("update-dialog"),
            contentAlignment = Alignment.Center,
        ) {
            // onExit cancels any focus move out of the card, so D-pad presses at its edges never
            // reach the screen behind.
            Column(
                modifier =
                    Modifier.width(DialogWidth)
                        .background(TvColor.card, RoundedCornerShape(TvSpace.radius))
                        .padding(28.dp)
                        .focusProperties { onExit = { cancelFocusChange() } }
                        .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("发现新版本 ${release.version}", style = TvText.formTitle)
                // hideLater is false here, so every step that offers the dismiss button shows it.
                Steps(updates, release, stage, hideLater = false, primary)
            }
        }
    }
}

/**
 * One update step at a time, keyed by the stage so focus lands on the primary button only when the
 * step changes and a download's ticks never refocus. [hideLater] drops the dismiss button.
 */
@Composable
fun ColumnScope.Steps(
    updates: UpdateController,
    release: AppRelease,
    stage: Stage,
    hideLater: Boolean,
    primary: FocusRequester,
) {
    // Built once and invoked by the Idle, Permission and Failed steps. A null value means those
    // steps show only their main action.
    val later: (@Composable () -> Unit)? =
        if (hideLater) null else {
            { TvButton("以后再说", onClick = updates::later, modifier = Modifier.testTag("update-later")) }
        }
    when (stage) {
        Stage.Idle -> key("prompt") {
            // Remembered inside the key, so the notes return to the top whenever the prompt step
            // is entered again.
            val notes = rememberScrollState()
            // Blank notes are left out entirely.
            if (release.notes.isNotBlank()) {
                // weight with fill = false lets long notes shrink and scroll, while short notes
                // take only their own height. This keeps the size line and buttons on screen.
                Text(
                    text = release.notes,
                    modifier =
                        Modifier.weight(1f, fill = false)
                            .verticalScroll(notes)
                            .testTag("update-notes"),
                    style = TvText.body,
                )
            }
            Text("安装包 ${mbText(release.size)}", style = TvText.meta)
            // The scroll handler sits on the button row because focus lives there. Up and down
            // presses while a button is focused scroll the notes.
            Buttons(modifier = Modifier.scrolls(notes)) {
                TvButton(
                    "立即升级",
                    onClick = updates::upgrade,
                    modifier = Modifier.testTag("update-upgrade").focusRequester(primary).initialFocus(),
                )
                later?.invoke()
            }
        }
        is Stage.Downloading -> key("download") {
            // Integer percent done in Long arithmetic, e.g. 5 MB of 20 MB gives 25. A zero or
            // unknown total shows 0 instead of dividing by zero.
            val pct = if (stage.total > 0L) (stage.received * 100 / stage.total).toInt() else 0
            Text("正在下载 $pct%", style = TvText.section)
            // The same guard applies to the bar fraction, which Progress clamps to 0..1 even if
            // received passes total.
            Progress(if (stage.total > 0L) stage.received.toFloat() / stage.total else 0f)
            Text("${mbText(stage.received)} / ${mbText(stage.total)}", style = TvText.meta)
            Buttons {
                TvButton(
                    "取消",
                    onClick = updates::cancel,
                    modifier = Modifier.testTag("update-cancel").focusRequester(primary).initialFocus(),
                )
            }
        }
        Stage.Verifying, Stage.Installing -> {
            // stalled is collected only while one of these two stages is showing.
            val stalled by updates.stalled.collectAsState()
            // Only a stalled install offers installAgain. Verifying and a normal install show
            // waiting text with no button.
            if (stage == Stage.Installing && stalled) key("stalled") {
                Text("请在系统安装界面确认安装", style = TvText.section)
                Buttons { TvButton("重试", onClick = updates::installAgain, modifier = Modifier.testTag("update-install-again").focusRequester(primary).initialFocus()) }
            } else key("wait") {
                Text(
                    text = if (stage == Stage.Verifying) "正在校验安装包…" else "请在系统安装界面确认安装",
                    modifier = Modifier.testTag("update-wait").focusRequester(primary).initialFocus().focusable(),
                    style = TvText.section,
                )
            }
        }
        is Stage.Permission -> key("permission", stage.settingsMissing) {
            // settingsMissing is part of the key, so switching between the two permission variants
            // counts as a new step and focuses the new main button.
            Text("需要允许阿童木安装应用", style = TvText.section)
            Text(
                text = if (stage.settingsMissing) SETTINGS_MISSING else ASK_PERMISSION,
                color = TvColor.ink70,
                style = TvText.body,
            )
            Buttons {
                // With settings missing, the step can only retry; otherwise it sends the user to
                // settings.
                if (stage.settingsMissing) {
                    TvButton("重试", onClick = updates::retry, modifier = Modifier.testTag("update-retry").focusRequester(primary).initialFocus())
                } else {
                    TvButton("去设置", onClick = updates::openSettings, modifier = Modifier.testTag("update-settings").focusRequester(primary).initialFocus())
                }
                later?.invoke()
            }
        }
        is Stage.Failed -> key("failed") {
            // The controller's message is shown as-is in the danger colour.
            Text(stage.message, color = TvColor.danger, style = TvText.body)
            Buttons {
                TvButton("重试", onClick = updates::retry, modifier = Modifier.testTag("update-retry").focusRequester(primary).initialFocus())
                later?.invoke()
            }
        }
    }
}

/**
 * Shared action row with a top gap. Its modifier parameter lets the prompt step attach the notes
 * scroll handler.
 */
@Composable
private fun Buttons(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = Row(
    modifier = modifier.padding(top = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    content()
}

/** How far one D-pad press scrolls the notes. */
private val NotesStep = 128.dp

/** Scrolls [notes] on D-pad up and down while focus is inside this modifier. */
@Composable
private fun Modifier.scrolls(notes: ScrollState): Modifier {
    // Needed because scrollBy suspends and cannot run inside the key callback.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Converted with the current density, e.g. 128 dp at density 2.0 is 256 px.
    val step = with(density) { NotesStep.toPx() }
    // Rebuilt only when the scroll state, step or scope changes, not on every recomposition.
    val onPreview = remember(notes, step, scope) {
        event@{ key: KeyEvent ->
            val delta = when (key.key) {
                Key.DirectionDown -> step
                Key.DirectionUp -> -step
                else -> null
            } ?: return@event false
            // Only KeyDown scrolls, but the matching key-up also returns true. Both events are
            // consumed, so focus never moves vertically off the buttons.
            if (key.type == KeyEventType.KeyDown) scope.launch { notes.scrollBy(delta) }
            true
        }
    }
    // Preview handlers see the key before the focused button does, which is what lets the row
    // intercept up and down.
    return this.onPreviewKeyEvent(onPreview)
}

/** A thin progress bar; [fraction] is clamped to 0..1. */
@Composable
private fun Progress(fraction: Float) =
    Box(
        modifier =
            Modifier.fillMaxWidth().height(6.dp)
                .background(TvColor.ghost, RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill covers the clamped fraction of the track's width, e.g. 0.25 covers a quarter of
        // it.
        Box(
            modifier =
                Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight()
                    .background(TvColor.gold, RoundedCornerShape(3.dp)),
        )
    }
