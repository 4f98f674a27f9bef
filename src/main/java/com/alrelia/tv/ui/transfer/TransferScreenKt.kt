/*
 * Renders parts of the transfer screen: a failure card that turns a failed transfer step into
 * recovery actions wired to the view model and caller callbacks, and a full-screen centered layout
 * over a tinted gradient.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.netdisk.FailureKind
import com.alrelia.tv.core.netdisk.adviceKind
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/**
 * The failure kind comes from failed.kind, falling back to adviceKind on the message text when
 * kind is null; only LoginExpired adds the rebind button.
 */
@Composable
private fun Failure(
    model: TransferViewModel,
    failed: TransferViewModel.Step.Failed,
    onBind: () -> Unit,
    onFeedback: (String) -> Unit,
    onClose: () -> Unit,
) {
    // An expired login offers re-binding the account, which then takes the initial focus.
    val rebind = (failed.kind ?: adviceKind(failed.message)) == FailureKind.LoginExpired
    Card {
        Text(failed.message, style = TvText.body.copy(color = TvColor.goldBright))
        Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gap), verticalAlignment = Alignment.CenterVertically) {
            if (rebind) TvButton("重新绑定", onBind, modifier = Modifier.initialFocus())
            // Retry passes !rebind to initialFocus, so it asks for initial focus only when no
            // rebind button is shown; it calls model.retry directly rather than a caller callback.
            TvButton("重试", model::retry, modifier = Modifier.initialFocus(!rebind))
            // The feedback link appears only while the model holds a transferId, and that id is
            // what onFeedback receives.
            model.transferId?.let { id -> LinkButton("反馈问题", { onFeedback(id) }) }
            TvButton("返回", onClose, modifier = Modifier.initialFocus(false))
        }
    }
}

/**
 * The backdrop fades from gradientStart at 60% alpha to the theme background; content sits in a
 * column capped at 760dp wide, padded by the horizontal safe margin, items 12dp apart.
 */
@Composable
private fun Centered(gradientStart: Color, content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(gradientStart.copy(alpha = 0.6f), TvColor.background))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 760.dp).padding(horizontal = TvSpace.safeH),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
