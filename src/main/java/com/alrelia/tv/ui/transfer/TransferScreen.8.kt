/*
 * Draws the TV screen where the user picks files to transfer from the grouped lists held by
 * TransferViewModel. The selected set and the notice come from the model's state flows, so the
 * header count and message update as they change. Confirming or pressing back writes the focus key
 * first and then hands control to the model. All files are flattened to find a focus anchor and to
 * check the total count, while the list itself is drawn group by group.
 */
package com.alrelia.tv.ui.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.testTag
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

@Composable
private fun FilePicker(model: TransferViewModel) {
    val selected by model.selected.collectAsState()
    val notice by model.notice.collectAsState()
    // Back and confirm write the same focus key before leaving, so the model sees one key
    // whichever exit is taken.
    BackHandler { model.focus.key = "transfer-pick"; model.back() }
    val groups = model.groups
    // This flattened list only feeds the anchor and the size check; rows are still drawn from the
    // groups.
    val all = groups.flatMap { it.files }
    // Focus anchor: the first already selected file, else the first file.
    val anchor = all.firstOrNull { it.id in selected } ?: all.firstOrNull()
    val anchorId = anchor?.id
    // Plain Column + LazyColumn: explicit weight keeps the LazyColumn bounded so
    // it virtualizes and scrolls; the header/notice stay a short fixed block.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
            Text(text = "选择要转存的文件", style = TvText.section)
            Text(text = "已选 ${selected.size} 项", style = TvText.meta)
            TvButton("确定", onClick = { model.focus.key = "transfer-pick"; model.donePicking() }, modifier = Modifier.testTag("files-done"))
        }
        notice?.let { Text(text = it, style = TvText.meta.copy(color = TvColor.goldBright)) }
        if (model.rootTruncated) Message("目录过大，仅显示前 500 项；选择目录会包含其中全部内容。")
        // The count covers every group, so three groups of 40 files (120) show the warning even
        // though no single group exceeds 100.
        if (all.size > 100) Message("单次请选择 1–100 项，尚未自动勾选。")
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
        ) {
            groups.forEach { group ->
                if (group.label.isNotEmpty()) item(key = "group-${group.label}") { FilePickerGroupHeader(group) }
                // Rows are keyed by file id so they keep their identity and focus across
                // recomposition.
                items(group.files.size, key = { group.files[it].id }) { i -> FilePickerFile(group.files, i, model, anchorId, selected) }
            }
        }
    }
}
