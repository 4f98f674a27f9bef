/*
 * Builds the pieces of the transfer screen: a rounded card surface, a gate card with one action,
 * and the confirm form. The form reads the target path, file text, account and focus keys from
 * TransferViewModel, and collects its selection flow. Taps on the rows and the submit button go to
 * the model's change, pick and start methods.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/**
 * This is the shared surface for Gate. It fills the width, uses the card colour with the theme
 * radius, and has 28dp inner padding and 14dp gaps between children.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(TvColor.card, RoundedCornerShape(TvSpace.radius))
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) { content() }
}

@Composable
private fun Gate(title: String, note: String, action: String, onClick: () -> Unit) {
    Card {
        Text(title, style = TvText.section)
        Text(note, style = TvText.meta)
        // The card's only focusable control is marked with initialFocus.
        TvButton(text = action, onClick = onClick, modifier = Modifier.initialFocus())
    }
}

@Composable
private fun ConfirmForm(model: TransferViewModel, confirm: TransferViewModel.Step.Confirm) {
    // Collecting selected recomposes this form on every selection change, and that value keys the
    // remember below.
    val selected by model.selected.collectAsState()
    // Recomputed whenever the file selection changes.
    val detail = remember(selected) { model.filesText }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each row registers in model.focus under a fixed key and reuses that key as its test tag,
        // so focus tracking and tests share one name.
        FormRow(
            label = "保存到",
            value = model.targetPath,
            action = "更改 ›",
            onClick = model::change,
            modifier = Modifier.remembered(model.focus, "transfer-change").testTag("transfer-change"),
        )
        FormRow(
            label = "文件",
            value = detail,
            action = "选择 ›",
            onClick = model::pick,
            modifier = Modifier.remembered(model.focus, "transfer-pick").testTag("transfer-pick"),
        )
        // This row is read-only, and it shows the account id when the account name is empty.
        FormRow(label = "115 账号", value = confirm.account.name.ifEmpty { confirm.account.id }, action = null, onClick = null)
    }
    // The highlighted notice appears only when the Confirm step carries one.
    confirm.notice?.let { Text(it, style = TvText.meta.copy(color = TvColor.goldBright)) }

    // The hint wording depends on usesDefault: the configured default directory or the last-used
    // directory.
    Text(
        if (model.usesDefault) "默认保存到你设置的默认转存目录，文件默认全选。"
        else "默认保存到你上次用的目录，文件默认全选。",
        style = TvText.caption,
    )

    // Submit is the only control registered with primary = true.
    SubmitButton(model::start, Modifier.remembered(model.focus, "transfer-submit", first = true).testTag("transfer-submit"))
}
