/*
 * Builds the closing panel of a transfer flow on a TV screen from a finished step. The state
 * string picks the icon and title: "SUBMITTED", "FAILED", or anything else, which is shown as
 * awaiting confirmation. For failures only, the message is turned into a FailureKind and then into
 * optional advice text. The action row registers its buttons with model.focus, and that kind
 * decides whether a rebind button appears and which button gets the true flag.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.netdisk.FailureKind
import com.alrelia.tv.core.netdisk.adviceKind
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/**
 * Draws a 40dp icon inside an 88dp circle, with the border and the tint both in the given color;
 * the null content description leaves it decorative.
 */
@Composable private fun BigIcon(vector: ImageVector, color: Color) {
    Box(
        Modifier.padding(bottom = 8.dp).size(88.dp)
            .border(2.dp, color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            imageVector = vector,
            contentDescription = null,
            colorFilter = ColorFilter.tint(color),
            modifier = Modifier.size(40.dp),
        )
    }
}

@Composable private fun ColumnScope.Result(
    model: TransferViewModel,
    done: TransferViewModel.Step.Done,
    onRebind: () -> Unit,
    onRecords: () -> Unit,
    onFeedback: (String) -> Unit,
    onDone: () -> Unit,
) {
    val failed = done.result.state == "FAILED"
    // Only failed results are classified, so kind stays null otherwise, and adviceText then adds
    // no advice line.
    val kind = if (failed) adviceKind(done.result.message) else null

    when (done.result.state) {
        "SUBMITTED" -> BigIcon(TvIcons.check, TvColor.gold)
        "FAILED" -> BigIcon(TvIcons.x, TvColor.danger)
        else -> BigIcon(TvIcons.question, TvColor.ink70)
    }
    Text(
        text = when (done.result.state) {
            "SUBMITTED" -> "转存已提交"
            "FAILED" -> "转存失败"
            else -> "结果待确认"
        },
        style = TvText.pageTitle,
    )
    // Summary line joining the media title, the file count and the destination path.
    Text(
        text = "${model.detail.media.title} · ${done.count} 个文件 → ${done.path}",
        style = TvText.meta.copy(color = TvColor.ink),
        textAlign = TextAlign.Center,
    )
    Text(done.result.message, style = TvText.meta, textAlign = TextAlign.Center)
    adviceText(kind)?.let {
        Text(it, style = TvText.meta.copy(color = TvColor.goldBright), textAlign = TextAlign.Center)
    }
    // The note appears only for results that did not fail.
    if (done.note.isNotEmpty() && !failed) {
        Text(done.note, style = TvText.meta.copy(color = TvColor.goldBright), textAlign = TextAlign.Center)
    }

    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(TvSpace.gap), verticalAlignment = Alignment.CenterVertically) {
        // Only a LoginExpired failure adds the rebind button, and it then takes the true flag that
        // "完成" would otherwise get, so exactly one of the two is passed true.
        val rebindFocus = kind == FailureKind.LoginExpired
        if (rebindFocus) {
            TvButton("重新绑定", onRebind, Modifier.remembered(model.focus, "result-rebind", true).testTag("result-rebind"))
        }
        TvButton("完成", onDone, Modifier.remembered(model.focus, "result-done", !rebindFocus).testTag("result-done"))
        TvButton("查看转存记录", onRecords, Modifier.remembered(model.focus, "result-records").testTag("result-records"))
        // 只有存在转存 ID 时才显示反馈入口
        model.transferId?.let { id ->
            LinkButton("反馈问题", { onFeedback(id) }, Modifier.remembered(model.focus, "result-feedback").testTag("result-feedback"))
        }
    }
}

/**
 * Maps a failure kind to user advice, and NotShareable and ShareInvalid share one message. Other
 * and null return null, so the caller's let draws nothing.
 */
fun adviceText(kind: FailureKind?): String? = when (kind) {
    FailureKind.LoginExpired -> "115 登录已过期，请重新绑定后再试。"
    FailureKind.Verification -> "请先在 115 App 中完成安全验证，再回来重试。"
    FailureKind.NoSpace -> "请先清理 115 网盘空间，再回来重试。"
    FailureKind.NotShareable, FailureKind.ShareInvalid -> "这个版本暂时无法转存，请反馈给我们。"
    FailureKind.Other, null -> null
}
