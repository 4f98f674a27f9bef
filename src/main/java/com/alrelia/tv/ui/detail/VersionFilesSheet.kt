/*
 * Draws a full-screen dimmed layer with a panel on the right edge that shows one version's folders
 * and files. VersionFilesSheet reads two flows from DetailViewModel: the files state and the id of
 * the open resource. It draws nothing while the state is null. Otherwise it shows a gate, a
 * one-line notice, or the header plus the two-pane contents, depending on FilesState. Offer and
 * Notice each pass their only focusable to OverlayFocus, so the layer has focus as soon as it
 * appears. Every path that leaves for sign-in, sponsorship or transfer calls vm.closeFiles before
 * the caller's callback runs.
 */
package com.alrelia.tv.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.VersionContents
import com.alrelia.tv.core.display.fileSizeText
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.ui.components.AlwaysAutoFocus
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.FocusTileScope
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.LocalAutoFocus
import com.alrelia.tv.ui.components.OverlayFocus
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.theme.atomSerif
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

/**
 * 版本的「目录和文件」全屏层：标题栏 + 转存按钮，下面按 [FilesState] 显示闸门、提示或
 * 双栏目录。[season] 随转存一起交给 [onTransfer]。
 */
@Composable
fun VersionFilesSheet(
    vm: DetailViewModel,
    detail: MediaDetail,
    season: Int?,
    onSignIn: () -> Unit,
    onVip: () -> Unit,
    onTransfer: (MediaDetail, Resource, Int?) -> Unit,
) {
    val files = vm.files.collectAsState().value
    val openOf = vm.filesOf.collectAsState().value
    // Returning before BackHandler is registered means the back key is only captured while the
    // sheet is open.
    if (files == null) return

    BackHandler(onBack = vm::closeFiles)

    // This is null when no resource in the detail has the open id. The transfer button is then
    // hidden, and Header gets no version line.
    val resource = detail.resources.find { it.id == openOf }
    // Non-null only for a Ready state with at least one group. A Ready state with empty groups
    // falls through to the truncated or gone notice below.
    val ready = (files as? FilesState.Ready)?.takeIf { it.contents.groups.isNotEmpty() }

    // Both requesters are remembered so they keep the same instance across recompositions.
    // transferFocus is handed to ContentsPanes as focusOnCreate, and treeFocus is the target of
    // the button's key moves.
    val transferFocus = remember { FocusRequester() }
    val treeFocus = remember { FocusRequester() }

    CompositionLocalProvider(LocalAutoFocus provides AlwaysAutoFocus) {
        // The translucent black box covers the detail page, and CenterEnd pins the panel column to
        // the right edge.
        Box(
            Modifier.fillMaxSize().background(Color(0x99000000)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Column(
                Modifier
                    .width(SheetWidth)
                    .fillMaxHeight()
                    .background(TvColor.card)
                    .padding(horizontal = SheetPadding, vertical = TvSpace.safeV + 12.dp)
                    // 根焦点组：离开一律取消，焦点不会旁落到背后的详情页
                    .focusProperties {
                        onExit = { cancelFocusChange() }
                    }
                    .focusGroup(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "目录和文件",
                        Modifier.weight(1f),
                        style = TvText.formTitle.copy(fontFamily = atomSerif),
                    )
                    // 有目录树且找得到对应资源时才可转存
                    if (ready != null && resource != null) {
                        // Both Down and Left send focus into the tree. The click closes the sheet
                        // first, then passes the matched resource and the current season to
                        // onTransfer.
                        TransferButton(
                            Modifier
                                .testTag("contents-transfer")
                                .focusRequester(transferFocus)
                                .moveFocusOn(Key.DirectionDown, treeFocus)
                                .moveFocusOn(Key.DirectionLeft, treeFocus),
                            onClick = {
                                vm.closeFiles()
                                onTransfer(detail, resource, season)
                            },
                        )
                    }
                }

                // The gate branches close the sheet before navigating away. Failed calls
                // retryFiles and stays open.
                when (files) {
                    FilesState.SignIn -> Offer(
                        "登录并赞助后可以查看目录和文件", "扫码登录", "contents-signin",
                    ) { vm.closeFiles(); onSignIn() }

                    FilesState.Sponsor -> Offer(
                        "赞助后可以查看目录和文件", "去赞助", "contents-sponsor",
                    ) { vm.closeFiles(); onVip() }

                    FilesState.Loading -> Notice("正在读取目录…", "contents-loading")

                    FilesState.Gone -> Notice(GONE, "contents-gone")

                    is FilesState.Limit -> {
                        // A bold heading sits above the server's message, because the message
                        // alone does not say the quota is spent.
                        Text(
                            "查看目录的次数用完了",
                            style = TvText.body.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Offer(
                            files.message, "查看赞助方案", "contents-limit",
                        ) { vm.closeFiles(); onVip() }
                    }

                    is FilesState.Failed -> Offer(
                        files.message, "重试", "contents-retry",
                    ) { vm.retryFiles() }

                    is FilesState.Ready -> when {
                        // 截断且无树：说明目录过大，不是"目录不存在"
                        ready == null && files.contents.truncated ->
                            Notice("目录过大，只显示了一部分", "contents-truncated")
                        // A Ready state that is neither truncated nor has any groups is shown the
                        // same way as Gone.
                        ready == null ->
                            Notice(GONE, "contents-gone")
                        else -> {
                            Header(ready.contents, resource, detail)
                            // weight(1f) lets the panes take whatever height is left below the
                            // title bar and header.
                            ContentsPanes(
                                contents = ready.contents,
                                season = season,
                                focusOnCreate = transferFocus,
                                treeFocusRequester = treeFocus,
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 标题栏上的「转存」药丸按钮。 */
@Composable
fun TransferButton(modifier: Modifier, onClick: () -> Unit) {
    // Focus wiring comes entirely from the caller's modifier; this only draws the pill tile and
    // its label.
    FocusTile(
        onClick = onClick,
        modifier = modifier,
        shape = PillShape,
        focusedScale = 1f,
        border = false,
        content = TransferPill,
    )
}

/*
 * Draws the pill inside a focus tile: the Boolean focus flag picks one foreground colour for both
 * the icon and the label, and switches the pill background between the focus colour and PillFill.
 * Both are clipped to tileShape and laid out in one centred row with 6 dp gaps.
 */
// Pill content of the "save this version" tile; colours follow the focus state.
private val TransferPill: @Composable FocusTileScope.(Boolean) -> Unit = { focused ->
    val fg = if (focused) TvColor.onFocus else TvColor.ink
    Row(
        modifier = Modifier
            .background(if (focused) TvColor.focus else PillFill, tileShape)
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tinting with the same fg value keeps the icon's colour in step with the label whenever
        // focus changes; a null contentDescription leaves the text as the only accessible label.
        Image(
            imageVector = TvIcons.download,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(fg),
        )
        // maxLines = 1 keeps the label on one line so the pill stays a single row tall.
        Text("转存这个版本", style = TvText.meta.copy(fontWeight = FontWeight.SemiBold), color = fg, maxLines = 1)
    }
}

/**
 * Shared by the Gone state and by an empty, non-truncated Ready state.
 */
private val GONE = "目录已不存在，可以用「反馈」告诉我们"
private val SheetWidth = 800.dp
private val SheetPadding = 28.dp
private val LineShape = RoundedCornerShape(8.dp)
/**
 * A 50 percent corner radius rounds each end fully, giving a pill at any width.
 */
private val PillShape = RoundedCornerShape(50)
/** 反色 fill：约 12% 不透明度的白 */
internal val PillFill: Color = Color(0x1FFFFFFF)

@Composable
private fun Header(contents: VersionContents, resource: Resource?, detail: MediaDetail) {
    // Version lines are only built when a matching resource exists; without one, only
    // contents-level facts can appear.
    val line = if (resource != null) versionLines(resource, detail.media.id) else null
    // contents.size wins when it is positive. Otherwise line.size is used only if the resource's
    // own size is positive. For example, contents.size 0 with resource.size 0 gives null, so no
    // size is shown.
    val size = when {
        contents.size > 0 -> fileSizeText(contents.size)
        line != null -> line.size.takeIf { (resource?.size ?: 0L) > 0 }
        else -> null
    }
    // listOfNotNull drops missing parts and filter drops empty strings, so no stray separators
    // appear. For example, quality "1080p", a null source, size "2 GB" and 3 videos give "1080p ·
    // 2 GB · 3 个视频".
    val facet = listOfNotNull(
        line?.quality,
        line?.source,
        size,
        contents.videos.takeIf { it > 0 }?.let { "$it 个视频" },
    )
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
    // An empty facet skips the Text entirely instead of drawing a blank line.
    if (facet.isNotEmpty()) Text(facet, style = TvText.meta)
    // The name is clipped to one line with an ellipsis, so a long path cannot push the panes down.
    if (contents.name.isNotEmpty()) {
        Text(
            contents.name,
            style = TvText.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 闸门文案 + 按钮（按钮就是唯一可聚焦物，浮层到场即聚焦）。 */
@Composable
private fun Offer(text: String, buttonText: String, testTag: String, onClick: () -> Unit) {
    // Each Offer remembers its own requester. OverlayFocus receives the same requester that is
    // attached to the button.
    val btnFocus = remember { FocusRequester() }
    OverlayFocus(btnFocus)
    Text(text, style = TvText.body)
    TvButton(
        buttonText, onClick,
        Modifier.testTag(testTag).focusRequester(btnFocus).initialFocus(),
    )
}

/** 单行提示；可聚焦但点击无动作，好让浮层到场即有焦点。 */
@Composable
private fun Notice(text: String, testTag: String) {
    // This tile has the same focus setup as Offer, so a loading, gone or truncated state still
    // gives the layer a focus target.
    val noticeFocus = remember { FocusRequester() }
    OverlayFocus(noticeFocus)
    FocusTile(
        onClick = {},
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .focusRequester(noticeFocus)
            .initialFocus(),
        shape = LineShape,
        focusedScale = 1f,
        border = false,
    ) {
        // The vertical padding makes the tile taller than the bare text line.
        Text(
            text, style = TvText.body,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}
