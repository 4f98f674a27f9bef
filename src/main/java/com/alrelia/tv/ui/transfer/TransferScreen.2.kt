/*
 * Shows the whole transfer flow as one composable that reads the view model's step and picks a
 * layout for it. The running and done steps fill the screen, centred on a tint colour. The folder
 * and file steps hand off to their own pickers. Every other step shares a backdrop, a summary
 * column and a form column whose body depends on the step, and leaving the flow goes through the
 * callbacks passed in.
 */
package com.alrelia.tv.ui.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.display.parseTint
import com.alrelia.tv.ui.components.Backdrop
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.transfer.TransferViewModel.Step

/** 整块转存流程的视图。按转存 step 切换：
 *  需先登录 → 需先赞助 → 需绑定 115 → 确认 / 目录 / 文件 → 转存中 → 结果。 */
@Composable
fun TransferScreen(
    vm: TransferViewModel,
    imageUrl: (String?, String) -> String?,
    onSignIn: () -> Unit,
    onVip: () -> Unit,
    onBind115: () -> Unit,
    onRecords: () -> Unit,
    onFeedback: (String) -> Unit,
    onClose: () -> Unit,
) {
    // collectAsState recomposes the screen whenever vm.step emits, so every branch below follows
    // the latest step.
    val step = vm.step.collectAsState().value
    // Keyed on Unit, so check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.check() }
    // Keyed on vm, so the tint is parsed once per view model; when parseTint returns null, the
    // theme's default tint is used.
    val tint = remember(vm) { parseTint(vm.detail.media.tint)?.let { Color(it) } ?: TvColor.defaultTint }

    // 转存中 / 转存完成：满屏居中，不露海报和标题。
    when {
        step == Step.Running -> {
            // 转存中：BackHandler 处于禁用状态。
            BackHandler(enabled = false) {}
            Centered(tint) { }
        }
        // The smart cast lets Result receive the Done step itself.
        step is Step.Done -> Centered(tint) { Result(vm, step, onBind115, onRecords, onFeedback, onClose) }
        step is Step.Folder -> FolderPicker(vm, step)
        step == Step.Files -> FilePicker(vm)
        else -> {
            // This branch covers the sign-in, VIP and netdisk gates, the confirm form, failures
            // and any other step, which shows the checking message.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Backdrop(
                    imageUrl(vm.detail.media.backdropPath, "w1280"),
                    tint,
                    Modifier.fillMaxSize(),
                    scrimAlpha = 0.6f,
                )
                Row(
                    modifier = Modifier.fillMaxSize().padding(start = TvSpace.safeH, top = 56.dp, end = TvSpace.safeH, bottom = TvSpace.safeV),
                    horizontalArrangement = Arrangement.spacedBy(48.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The summary keeps a fixed 200dp width, and the form column's weight(1f)
                    // takes the rest of the row.
                    Summary(vm, imageUrl, Modifier.width(200.dp))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("转存到 115", style = TvText.formTitle)
                        // Each Gate gets a title, a hint, a button label and the callback that
                        // button runs.
                        when (step) {
                            Step.NeedSignIn -> Gate("转存前请先登录", "登录后会回到这一步继续。", "扫码登录", onSignIn)
                            Step.NeedVip -> Gate("赞助后可以转存", "赞助后会回到这一步继续。", "去赞助", onVip)
                            Step.NeedNetdisk -> Gate("绑定你的 115 账号", "用 115 官方 App 扫码确认，凭据只保存在本机。", "绑定 115", onBind115)
                            is Step.Confirm -> ConfirmForm(vm, step)
                            is Step.Failed -> Failure(vm, step, onBind115, onFeedback, onClose)
                            else -> Text("正在检查账号…", style = TvText.meta)
                        }
                    }
                }
            }
        }
    }
}
