/*
 * Shows a full-screen forced-upgrade screen driven by the state and stage flows of
 * UpdateController. It renders only while state is UpdateState.Forced, takes the release from that
 * state, and hands progress and install to Steps with forced set to true. Back cancels the update
 * before calling onExit, and focus is held inside the centered column.
 */
package com.alrelia.tv.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.BuildConfig
import com.alrelia.tv.core.update.UpdateState
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.theme.pageGlow
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.update.UpdateController

/**
 * 版本过低时的**全屏强制升级门**。仅在状态为 [UpdateState.Forced] 时显示；无取消按钮，
 * 返回键会取消更新并退出。复用 [Steps] 与更新弹窗同一套进度/安装逻辑。
 */
@Composable
fun UpdateGate(updates: UpdateController, onExit: () -> Unit) {
    val state by updates.state.collectAsState()
    // Any other state returns before anything is composed, including BackHandler, so the gate and
    // its back handling appear only once a Forced value arrives.
    val release = (state as? UpdateState.Forced)?.release ?: return
    val stage by updates.stage.collectAsState()
    // The requester is remembered across recompositions so that OverlayFocus and Steps both target
    // the same control.
    val primary = remember { FocusRequester() }

    // The order is cancel first, then onExit, so the update is told to stop before the exit
    // callback runs.
    BackHandler { updates.cancel(); onExit() } // 返回键：取消更新并退出

    // 焦点锁定在门内，并让门上的控件一渲染就自动落焦。
    OverlayFocus(primary)
    CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(pageGlow)
                .padding(vertical = TvSpace.safeV + 24.dp)
                .testTag("update-gate"),
            contentAlignment = Alignment.Center,
        ) {
            // The focusProperties onExit hook fires when focus tries to leave this focusGroup, and
            // cancelFocusChange rejects the move, so D-pad navigation stays among the column's
            // children.
            Column(
                modifier = Modifier
                    .width(640.dp)
                    // 焦点不许离开这一列
                    .focusProperties { this.onExit = { cancelFocusChange() } }
                    .focusGroup(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
            ) {
                Text("需要升级到 ${release.version}", style = TvText.pageTitle)
                Text("当前版本 ${BuildConfig.VERSION_NAME} 已停止使用，请升级后继续", style = TvText.body)
                // This passes the stage collected above and the same primary requester given to
                // OverlayFocus.
                Steps(
                    updates = updates, release = release,
                    stage = stage, hideLater = true, primary = primary,
                )
            }
        }
    }
}
