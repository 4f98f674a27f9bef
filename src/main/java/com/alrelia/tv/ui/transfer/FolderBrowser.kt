/*
 * Draws a stateless folder picker: the caller supplies the path, items, loading flag and error,
 * and receives every action through callbacks. The screen has a header, then an action row, then
 * at most one status message, then the directory list. Opening a row passes the caller the current
 * path plus that directory's crumb, leaving the passed list unchanged. Focus drives paging:
 * focusing any of the last five rows requests more.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.core.netdisk.Directory
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/**
 * One shared 10dp rounded shape, built once at file level, is used by every ListRow.
 */
private val RowShape = RoundedCornerShape(10.dp)

/*
 * An empty composable row content that draws nothing.
 */
private val noExtraActions: @Composable RowScope.() -> Unit = {
}

/** Directory picker with a primary action, navigation to the parent and paged loading of sub-directories. */
@Composable
fun FolderBrowser(
    title: String,
    path: List<Crumb>,
    items: List<Directory>,
    loading: Boolean,
    error: String?,
    primary: String,
    primaryTag: String,
    onPrimary: () -> Unit,
    onOpen: (List<Crumb>) -> Unit,
    onUp: () -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
    subtitle: String? = null,
    note: String? = null,
    content: @Composable RowScope.() -> Unit = noExtraActions,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
    ) {
        Text(title, style = TvText.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle != null)
            Text(subtitle, style = TvText.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (note != null)
            Text(note, style = TvText.meta.copy(color = TvColor.goldBright))

        Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
            // Re-create the primary button when the path or error changes so initial focus is applied again
            key(path, error) {
                // Initial focus is requested only when no error is shown, so the primary button
                // does not take focus after a failure.
                TvButton(
                    primary,
                    onPrimary,
                    Modifier.initialFocus(error == null).testTag(primaryTag),
                )
            }
            // A single crumb counts as the root, which has no parent. A path of [root] hides the
            // button, while [root, A] shows it.
            if (path.size > 1) {
                TvButton("上一级", onUp, Modifier.testTag("folder-up"))
            }
            content()
        }

        when {
            // Branch order matters. An error replaces any status message. The loading text shows
            // only while the list is empty, so loading a further page keeps the rows already
            // loaded with no message.
            error != null -> ErrorRetry(error, onRetry, Modifier, true)
            loading && items.isEmpty() -> Message("正在读取目录…")
            items.isEmpty() -> Message("此目录下没有子目录")
        }

        // weight(1f) gives the list all remaining height. focusRestorer returns focus to the last
        // focused row when focus comes back into the list.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
        ) {
            // Directory ids must be unique because they serve as lazy keys. With 30 items, rows 25
            // to 29 trigger onMore; with 3 items every row does. Each new focus gain calls it
            // again, so repeated requests can arrive while a page is still loading.
            itemsIndexed(items, key = { _, d -> d.id }) { index, dir ->
                ListRow(
                    onClick = { onOpen(path + Crumb(dir.id, dir.name)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged {
                            // Request the next page once focus nears the end of the list
                            if (it.isFocused && index >= items.size - 5) onMore()
                        }
                        .testTag("folder-${dir.id}"),
                ) { focused ->
                    Text(
                        "▸ ${dir.name}",
                        style = TvText.body,
                        color = if (focused) TvColor.onFocus else TvColor.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** 整行可聚焦的列表项，获得焦点时换底色。 */
@Composable
fun ListRow(
    onClick: () -> Unit,
    modifier: Modifier,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    // The row passes the same flag to content so callers can recolor their children. When
    // unfocused, the full-width row uses the card color.
    FocusTile(onClick, modifier, shape = RowShape, focusedScale = 1f, false) { f ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (f) TvColor.focus else TvColor.card, tileShape)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content(f) }
    }
}
