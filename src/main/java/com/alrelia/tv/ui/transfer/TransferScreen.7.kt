/*
 * Holds the focusable building blocks of the transfer screen and its save-folder picker.
 * LinkButton and ListRow both wrap FocusTile, which passes a focused flag into their content so
 * colors switch between focus and idle states. FolderPicker maps a TransferViewModel.Step.Folder
 * state onto FolderBrowser and routes its callbacks to the view model. The back key and confirm
 * both set vm.focus.key to "transfer-change" before calling back() or saveHere().
 */
package com.alrelia.tv.ui.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/** 文字按钮，获得焦点时高亮底色。 */
@Composable
private fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The corner radius comes from TvSpace.button, so link buttons follow the theme's button
    // spacing.
    val shape = RoundedCornerShape(TvSpace.button)
    // f is the focus flag. Focused text gets onFocus on the focus color; unfocused text is ink70
    // on a transparent background.
    FocusTile(onClick, modifier, shape = shape, focusedScale = 1f, false) { f ->
        Text(
            text = text,
            color = if (f) TvColor.onFocus else TvColor.ink70,
            style = TvText.body,
            maxLines = 1,
            modifier = Modifier
                .background(if (f) TvColor.focus else Color.Transparent, tileShape)
                .padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }
}

/** 保存目录选择页：可交互的目录树，下钻浏览定位，"保存到这里"提交当前目录。 */
@Composable
private fun FolderPicker(vm: TransferViewModel, step: TransferViewModel.Step.Folder) {
    // 返回键：退回上一步
    BackHandler { vm.focus.key = "transfer-change"; vm.back() }
    // The title joins the folder names with " / ". For example, a path of A then B gives "选择保存目录：A
    // / B". Retry reopens step.path to reload the current folder.
    FolderBrowser(
        title = "选择保存目录：" + step.path.joinToString(" / ") { it.name },
        path = step.path,
        items = step.items,
        loading = step.loading,
        error = step.error,
        confirmLabel = "保存到这里",
        confirmKey = "save-here",
        onConfirm = { vm.focus.key = "transfer-change"; vm.saveHere() },
        onOpen = vm::openFolder,
        onUp = { vm.folderUp() },
        onMoreFolders = vm::moreFolders,
        // 重新加载当前目录
        onRetry = { vm.openFolder(step.path) },
    )
}
