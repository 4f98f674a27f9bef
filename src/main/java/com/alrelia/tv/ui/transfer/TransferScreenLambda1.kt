/*
 * Column content for the wait while a share is checked and its transfer submitted: a large
 * download icon over a centred status title and a short please-wait note.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.tv.material3.Text

import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText

internal val transferScreenLambda1: @Composable ColumnScope.() -> Unit = {
    BigIcon(TvIcons.download, TvColor.ink70)
    Text("正在核对分享并提交转存…", style = TvText.formTitle, textAlign = TextAlign.Center)
    Text("请稍候", style = TvText.meta)
}
