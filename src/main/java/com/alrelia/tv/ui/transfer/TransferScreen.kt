/*
 * The transfer page in one file: the screen, its gates, confirm form, folder and file pickers,
 * running view and result. Private string constants and one shared row shape and fill, all
 * visible only within this file.
 */
package com.alrelia.tv.ui.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.catalogue.FileGroup
import com.alrelia.tv.core.catalogue.fileLabel
import com.alrelia.tv.core.catalogue.seasonTab
import com.alrelia.tv.core.display.facts
import com.alrelia.tv.core.display.parseTint
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.core.display.versionTitle
import com.alrelia.tv.core.netdisk.FailureKind
import com.alrelia.tv.core.netdisk.adviceKind
import com.alrelia.tv.ui.components.Backdrop
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.FocusTileScope
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif
import com.alrelia.tv.ui.transfer.TransferViewModel.Step

private const val PICK = "transfer-pick"

private const val CHANGE = "transfer-change"

private const val SUBMIT = "transfer-submit"

/*
 * Shows the whole transfer flow as one composable that reads the view model's step and picks a
 * layout for it. The running and done steps fill the screen, centred on a tint colour. The folder
 * and file steps hand off to their own pickers. Every other step shares a backdrop, a summary
 * column and a form column whose body depends on the step, and leaving the flow goes through the
 * callbacks passed in.
 */
/** 整块转存流程的视图。按转存 step 切换：
 *  需先登录 → 需先赞助 → 需绑定 115 → 确认 / 目录 / 文件 → 转存中 → 结果。 */
@Composable
fun TransferScreen(
    vm: TransferViewModel,
    imageUrl: (String?, String) -> String,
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
            Centered(tint, runningContent)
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

/*
 * Renders parts of the transfer screen: a failure card that turns a failed transfer step into
 * recovery actions wired to the view model and caller callbacks, and a full-screen centered layout
 * over a tinted gradient.
 */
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

/*
 * Renders the summary panel for a transfer: a poster, the media title, the chosen version's title
 * and a caption line, all read from a TransferViewModel. Summary derives the version lines once
 * per model, using season data only for TV items, and hands the poster URL to PosterArt. PosterArt
 * draws a fixed 2:3 gradient card and swaps to a text placeholder when there is no URL or the
 * image fails to load.
 */
@Composable
private fun Summary(model: TransferViewModel, image: (String?, String) -> String, modifier: Modifier) {
    val media = model.detail.media
    val resource = model.resource
    // Keyed on the model instance, so the version lines are built once per model rather than on
    // every recomposition.
    val lines = remember(model) {
        // Only TV items pass a season; for any other kind, seasonTab and versionLines receive
        // null.
        val season = if (media.kind == "tv") model.season else null
        val tab = seasonTab(model.detail, season)
        // With no matching season tab, versionLines gets an episode count of 0 and a null aired
        // count.
        versionLines(resource, mediaId = media.id, season = season, episodeCount = tab?.episodeCount ?: 0, aired = tab?.aired)
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The image callback gets the poster path and the size key "w342"; an empty result makes
        // PosterArt show the title instead.
        PosterArt(media, image(media.posterPath, "w342").ifEmpty { null }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text(media.title, style = TvText.section.copy(fontFamily = atomSerif), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // An empty resource label falls back to a fixed default label before versionTitle combines
        // it with the resource facts.
        Text(versionTitle(resource.facts(), resource.label.ifEmpty { "版本" }), style = TvText.meta.copy(color = TvColor.gold), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Empty parts are dropped and the caption is skipped if none remain; for example, size "12
        // GB" with an empty scope shows just "12 GB", and both together show "12 GB · scope".
        listOf(lines.size, lines.scope).filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), style = TvText.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun PosterArt(media: Media, url: String?, modifier: Modifier) {
    // Keyed on the URL, so a new URL clears an earlier failure and is tried again.
    var failed by remember(url) { mutableStateOf(false) }
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(TvColor.defaultTint, TvColor.card))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a poster, or once it fails to load, the title is shown instead.
        if (url == null || failed) {
            Text(media.title, modifier = Modifier.align(Alignment.Center).padding(12.dp), style = TvText.section.copy(fontFamily = atomSerif, textAlign = TextAlign.Center), maxLines = 4, overflow = TextOverflow.Ellipsis)
        } else {
            AsyncImage(
                model = url,
                contentDescription = media.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onState = { if (it is AsyncImagePainter.State.Error) failed = true },
            )
        }
    }
}

/*
 * Builds the pieces of the transfer screen: a rounded card surface, a gate card with one action,
 * and the confirm form. The form reads the target path, file text, account and focus keys from
 * TransferViewModel, and collects its selection flow. Taps on the rows and the submit button go to
 * the model's change, pick and start methods.
 */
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
            modifier = Modifier.remembered(model.focus, CHANGE).testTag(CHANGE),
        )
        FormRow(
            label = "文件",
            value = detail,
            action = "选择 ›",
            onClick = model::pick,
            modifier = Modifier.remembered(model.focus, PICK).testTag(PICK),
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
    SubmitButton(model::start, Modifier.remembered(model.focus, SUBMIT, first = true).testTag(SUBMIT))
}

/*
 * Renders labeled form rows and a submit button for the transfer screen on TV. FormRow builds one
 * local Content layout and places it either in a plain Box or inside FocusTile, depending on
 * whether a click handler exists. FocusTile's focused flag is passed down to recolor the row
 * background and text. SubmitButton uses FocusTile the same way for an icon and label.
 */
/**
 * Shared by the row background and the FocusTile, so the focus highlight and the fill have
 * matching corners.
 */
private val RowShape = RoundedCornerShape(10.dp)
/**
 * ARGB white with alpha 0x14 (20/255, about 8%), a faint fill that marks rows which can be
 * clicked.
 */
private val RowFill = Color(0x14FFFFFF)

// ---- 表单行 ------------------------------------

@Composable
private fun FormRow(
    label: String,
    value: String,
    action: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Both branches draw this same layout; only the focused flag differs.
    @Composable
    fun Content(focused: Boolean) {
        // Focused wins first, then clickable rows get RowFill, and non-clickable rows stay
        // transparent.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focused) TvColor.focus else if (onClick != null) RowFill else Color.Transparent,
                    RowShape,
                )
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 96dp width keeps the values lined up in one column whatever the label
            // length.
            Text(
                label,
                style = TvText.meta,
                color = if (focused) TvColor.onFocus else TvColor.ink70,
                maxLines = 1,
                modifier = Modifier.width(96.dp),
            )
            // Weight 1f gives the value the width left after the label and action, so long values
            // ellipsize instead of pushing the action off.
            Text(
                value,
                style = TvText.body.copy(fontWeight = FontWeight.SemiBold),
                color = if (focused) TvColor.onFocus else TvColor.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A null action drops the trailing text, and the value takes that space.
            if (action != null) {
                Text(
                    action,
                    style = TvText.meta,
                    color = if (focused) TvColor.onFocus else TvColor.ink70,
                    maxLines = 1,
                )
            }
        }
    }

    // Rows without a click handler are not focusable and render as plain content.
    if (onClick == null) {
        Box(modifier.fillMaxWidth()) {
            // Always false, because this branch is never focusable.
            Content(false)
        }
    } else {
        // The caller's modifier goes on the outer tile, not on the inner Row.
        FocusTile(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = RowShape,
            1f,
            false,
        ) { focused ->
            Content(focused)
        }
    }
}

@Composable
private fun SubmitButton(onClick: () -> Unit, modifier: Modifier) {
    // The focused flag recolours the pill (submitContent).
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TvSpace.button),
        1f,
        false,
        submitContent,
    )
}

/*
 * Builds the closing panel of a transfer flow on a TV screen from a finished step. The state
 * string picks the icon and title: "SUBMITTED", "FAILED", or anything else, which is shown as
 * awaiting confirmation. For failures only, the message is turned into a FailureKind and then into
 * optional advice text. The action row registers its buttons with model.focus, and that kind
 * decides whether a rebind button appears and which button gets the true flag.
 */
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

/*
 * Holds the focusable building blocks of the transfer screen and its save-folder picker.
 * LinkButton and ListRow both wrap FocusTile, which passes a focused flag into their content so
 * colors switch between focus and idle states. FolderPicker maps a TransferViewModel.Step.Folder
 * state onto FolderBrowser and routes its callbacks to the view model. The back key and confirm
 * both set vm.focus.key to "transfer-change" before calling back() or saveHere().
 */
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
    BackHandler { vm.focus.key = CHANGE; vm.back() }
    // The title joins the folder names with " / ". For example, a path of A then B gives "选择保存目录：A
    // / B". Retry reopens step.path to reload the current folder.
    FolderBrowser(
        title = "选择保存目录：" + step.path.joinToString(" / ") { it.name },
        path = step.path,
        items = step.items,
        loading = step.loading,
        error = step.error,
        primary = "保存到这里",
        primaryTag = "save-here",
        onPrimary = { vm.focus.key = CHANGE; vm.saveHere() },
        onOpen = vm::openFolder,
        onUp = { vm.folderUp() },
        onMore = vm::moreFolders,
        // 重新加载当前目录
        onRetry = { vm.openFolder(step.path) },
    )
}

/*
 * Draws the TV screen where the user picks files to transfer from the grouped lists held by
 * TransferViewModel. The selected set and the notice come from the model's state flows, so the
 * header count and message update as they change. Confirming or pressing back writes the focus key
 * first and then hands control to the model. All files are flattened to find a focus anchor and to
 * check the total count, while the list itself is drawn group by group.
 */
@Composable
private fun FilePicker(model: TransferViewModel) {
    val selected by model.selected.collectAsState()
    val notice by model.notice.collectAsState()
    // Back and confirm write the same focus key before leaving, so the model sees one key
    // whichever exit is taken.
    BackHandler { model.focus.key = PICK; model.back() }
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
            TvButton("确定", onClick = { model.focus.key = PICK; model.donePicking() }, modifier = Modifier.testTag("files-done"))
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

/** 分组标题（季 / 合集条目）。 */
@Composable
private fun FilePickerGroupHeader(group: FileGroup) {
    Text(group.label, style = TvText.meta.copy(color = TvColor.gold), modifier = Modifier.padding(top = TvSpace.gapSm))
}

/** 一个可勾选的文件行：确认键切换勾选，初始焦点落在 anchorId 上。 */
@Composable
private fun FilePickerFile(files: List<SourceFile>, i: Int, model: TransferViewModel, anchorId: String?, selected: Set<String>) {
    val file = files[i]
    val checked = file.id in selected
    ListRow(
        onClick = { model.toggle(file.id) },
        modifier = Modifier.fillMaxWidth().initialFocus(file.id == anchorId)
            .semantics { this.selected = checked }.testTag("file-${file.id}"),
    ) { focused ->
        val fg = if (focused) TvColor.onFocus else TvColor.ink
        Box(Modifier.size(20.dp).border(2.dp, fg, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
            if (checked) Image(TvIcons.check, null, Modifier.size(16.dp), colorFilter = ColorFilter.tint(fg))
        }
        Text(file.name, color = fg, style = TvText.body, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        fileLabel(file).takeIf { it.isNotEmpty() }?.let {
            Text(it, color = if (focused) TvColor.onFocus else TvColor.ink70, style = TvText.meta, maxLines = 1)
        }
    }
}

/*
 * Column content for the wait while a share is checked and its transfer submitted: a large
 * download icon over a centred status title and a short please-wait note.
 */
private val runningContent: @Composable ColumnScope.() -> Unit = {
    BigIcon(TvIcons.download, TvColor.ink70)
    Text("正在核对分享并提交转存…", style = TvText.formTitle, textAlign = TextAlign.Center)
    Text("请稍候", style = TvText.meta)
}

/*
 * Content for a focusable transfer button tile. Its Boolean parameter is the focus flag. One
 * colour chosen from that flag tints both the icon and the label, and the row's background
 * switches between the focus and ghost colours.
 */
/**
 * f is true while the tile has focus; c keeps icon and text the same colour in both states.
 */
private val submitContent: @Composable FocusTileScope.(Boolean) -> Unit = { f ->
    val c = if (f) TvColor.onFocus else TvColor.ink
    Row(
        Modifier.fillMaxWidth().background(if (f) TvColor.focus else TvColor.ghost, tileShape).padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves the icon decorative, since the text beside it carries
        // the meaning.
        Image(TvIcons.download, null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(c))
        Spacer(Modifier.width(10.dp))
        // maxLines = 1 keeps the label from wrapping inside the fixed-padding tile.
        Text(
            "转存到 115", color = c, maxLines = 1,
            style = TvText.body.copy(fontWeight = FontWeight.Bold),
        )
    }
}
