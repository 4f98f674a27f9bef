/*
 * Renders the account page for a TV remote, choosing between a signed-out layout and a signed-in
 * layout from the collected session value. The view model's flows feed the row values.
 * `vm.refresh` reruns whenever the signed-in user id changes. Every action row is built by
 * `MineRow`, which wraps `MineRowTile` and can overlay a dot. `About` adds an optional
 * check-result line under its row and scrolls that line into view while the row is focused.
 * Sign-out calls `session.signOut` (an ApiError from the server is ignored) and then `vm.refresh`,
 * inside a coroutine launched from this composition's scope.
 */
package com.alrelia.tv.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Contact
import com.alrelia.tv.core.display.maskEmail
import com.alrelia.tv.core.display.sponsorValue
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.upToTab
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif
import com.alrelia.tv.ui.theme.pageGlow
import com.alrelia.tv.ui.vip.sponsorStatus

import kotlinx.coroutines.launch

/**
 * 我的：已登录时左侧「头像 + 资料卡」、右侧统一样式的操作清单（转存记录 / 反馈 / 求片 / 115 账号 / 默认转存目录 / 赞助 /
 * 关于 / 联系方式 / 登出）；未登录时是品牌卡（登录按钮）+ 联系方式 + 关于。用户变化时刷新页面数据。
 */
@Composable
fun AccountScreen(
    vm: AccountViewModel,
    session: AppSession,
    topBar: @Composable () -> Unit,
    onSignIn: () -> Unit,
    onRecords: () -> Unit,
    onReports: () -> Unit,
    onWishes: () -> Unit,
    onNetdisk: () -> Unit,
    onDefaultFolder: () -> Unit,
    onVip: () -> Unit,
    reportsDot: Boolean,
    wishesDot: Boolean,
    aboutValue: String,
    aboutDot: Boolean,
    aboutResult: String?,
    onAbout: () -> Unit,
) {
    // A null session selects the signed-out branch below; any non-null value selects the signed-in
    // branch.
    val s by session.session.collectAsState()
    val profile by vm.profile.collectAsState()
    val defaultFolder by vm.defaultFolder.collectAsState()
    val latest by vm.latest.collectAsState()
    val latestReport by vm.latestReport.collectAsState()
    val latestWish by vm.latestWish.collectAsState()
    val contact by vm.contact.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on the user id, so refresh runs on first composition and again whenever the id
    // changes, including a change to or from null, but not when other session fields such as vip
    // change.
    LaunchedEffect(s?.user?.id) { vm.refresh() }

    Column(
        modifier = Modifier.fillMaxSize().background(pageGlow),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        topBar()

        // Copied into a local val because a property delegated with `by` cannot be smart-cast;
        // `sess` is non-null inside the else branch.
        val sess = s
        if (sess == null) {
            // 未登录：品牌卡 + 联系方式 + 关于。
            Column(
                modifier = Modifier.padding(horizontal = TvSpace.safeH).width(520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 24.dp, bottom = TvSpace.safeV),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // 品牌卡：标题 + 副标题 + 扫码登录按钮
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(TvColor.card, RoundedCornerShape(16.dp))
                            .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Fixed brand title and subtitle; the signed-out card has no data-driven
                    // content apart from the sign-in button.
                    Text("阿童木账号", style = TvText.formTitle)
                    Text("登录后可赞助、转存资源和查看转存记录", style = TvText.meta)
                    // The sign-in button only invokes `onSignIn`; this screen never sets the
                    // session itself.
                    TvButton(
                        text = "扫码登录",
                        onClick = onSignIn,
                        modifier =
                            Modifier.remembered(vm.focus, "signin", true).upToTab().testTag("mine-signin"),
                    )
                }
                // 联系方式（有配置才出现）
                ContactCard(contactLines(contact))
                // `About` is given the same focus key as in the signed-in list, so both layouts
                // use "about" for it.
                About(aboutValue, aboutDot, aboutResult, onAbout, Modifier.remembered(vm.focus, "about"))
            }
        } else {
            // 已登录：左侧头像 + 资料卡，右侧操作清单。
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = TvSpace.safeH, top = 24.dp, end = TvSpace.safeH).focusRestorer(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 左：头像 + 资料卡（邮箱脱敏 + 赞助状态/入口）
                Column(
                    modifier = Modifier.width(300.dp).background(TvColor.card, RoundedCornerShape(16.dp)).padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Takes the first character of the email and uppercases it, for example "x@y"
                    // gives "X"; an empty email gives "?". `Char.uppercase` returns a String, so a
                    // few characters become two letters.
                    Avatar(initial = sess.user.email.firstOrNull()?.uppercase() ?: "?")
                    // The email is shown only in the form returned by `maskEmail`, clipped to one
                    // line with an ellipsis.
                    Text(maskEmail(sess.user.email), style = TvText.section, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Both branches route to `onVip`; only the label and the button style differ
                    // between active and inactive sponsorship.
                    if (sess.vip.active) {
                        Text(
                            sponsorStatus(true, sess.vip.expiresAt),
                            style = TvText.meta.copy(color = TvColor.goldBright),
                        )
                        // An active sponsor gets the outlined button, so "renew" looks lighter
                        // than the filled call to action in the inactive branch.
                        OutlineButton("续期", onVip, Modifier.upToTab())
                    } else {
                        // 未赞助：状态 + 「去赞助」按钮。
                        Text("赞助后可以转存", style = TvText.meta.copy(color = TvColor.goldBright))
                        // An inactive user gets a filled `TvButton` instead of the outline style.
                        TvButton("去赞助", onVip, modifier = Modifier.upToTab())
                    }
                }
                // 右：统一样式的一组操作（每行 标题 + 当前值 + ›）
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 转存记录：最新一条作状态（无 → 空），点进转存记录页
                    MineRow("转存记录", latest ?: "", onRecords, Modifier.remembered(vm.focus, "records", true).upToTab().testTag("mine-records"))
                    // 我的反馈：最新一条作状态，reportsDot 时亮点
                    MineRow("我的反馈", latestReport ?: "", onReports, Modifier.remembered(vm.focus, "reports").testTag("mine-reports"), dot = reportsDot, dotTag = "mine-reports-dot")
                    // 求片：最新一条作状态，wishesDot 时亮点
                    MineRow("求片", latestWish ?: "", onWishes, Modifier.remembered(vm.focus, "wishes").testTag("mine-wishes"), dot = wishesDot, dotTag = "mine-wishes-dot")
                    // 115 账号：已绑定/未绑定 + 昵称
                    val netdiskVal = profile?.let { "已绑定 · ${it.name.ifEmpty { "115 用户" }}" } ?: "未绑定"
                    // The value is "未绑定" when `profile` is null. When a profile exists but its
                    // name is empty, the value becomes "已绑定 · 115 用户".
                    MineRow("115 账号", netdiskVal, onNetdisk, Modifier.remembered(vm.focus, "netdisk").testTag("mine-netdisk"))
                    // 默认转存目录：取到目录名时才出现
                    defaultFolder?.let {
                        // The row is skipped only when `defaultFolder` is null; an empty string
                        // still produces a row with a blank value.
                        MineRow("默认转存目录", it, onDefaultFolder, Modifier.remembered(vm.focus, "default-folder").testTag("mine-default-folder"))
                    }
                    // 赞助入口
                    MineRow("赞助", sponsorValue(sess.vip, AccountScreenDateText), onVip, Modifier.remembered(vm.focus, "vip").testTag("mine-vip"))
                    // 关于（版本号）
                    About(aboutValue, aboutDot, aboutResult, onAbout, Modifier.remembered(vm.focus, "about"))
                    // 联系方式（有配置才出现）：「标题  值」横排，无点击、无红点
                    contactLines(contact).forEach { (title, value, key) ->
                        MineRow(title, value, null, Modifier.remembered(vm.focus, key).testTag("mine-$key"))
                    }
                    // The sign-out tile is drawn inline rather than through `MineRow`, so it has
                    // centred amber text instead of a title, value and chevron.
                    FocusTile(
                        onClick = {
                            scope.launch { signOut(session, vm) }
                        },
                        modifier = Modifier.fillMaxWidth().remembered(vm.focus, "signout").testTag("mine-signout"),
                    ) { focused ->
                        Text(
                            text = "退出登录",
                            style = TvText.pill,
                            color = if (focused) TvColor.onFocus else TvColor.amber,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().background(if (focused) TvColor.focus else TvColor.amber15, tileShape).padding(horizontal = 24.dp, vertical = 16.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * 「关于」= 版本号行（标题「关于阿童木」+ 当前版本值，可亮橙点）。有检查结果时显示在行下；
 * 行获焦且结果已有尺寸时，把结果连同底部安全边距滚入视野。
 */
@Composable
private fun About(value: String, dot: Boolean, result: String?, onClick: () -> Unit, modifier: Modifier) {
    // Tracks focus of the About row only. It is fed by the `onFocusChanged` appended to the
    // caller's modifier and drives the scroll effect below.
    var focused by remember { mutableStateOf(false) }
    MineRow("关于阿童木", value, onClick, modifier.onFocusChanged { focused = it.isFocused }.testTag("mine-about"), dot = dot, dotTag = "mine-about-dot")
    // With a null result, neither the text nor the scroll effect is composed.
    if (result != null) {
        // Remembered inside the conditional, so when the result goes to null and back, a fresh
        // requester and a zero size are created.
        val bring = remember { BringIntoViewRequester() }
        // Stays `IntSize.Zero` until the text is first measured; the effect waits for a non-zero
        // size.
        var size by remember { mutableStateOf(IntSize.Zero) }
        // Converts the bottom safe margin from dp to pixels so it can extend the pixel rectangle
        // requested below.
        val bottomPad = with(LocalDensity.current) { TvSpace.safeV.toPx() }
        // `onSizeChanged` records the measured text size that the effect needs;
        // `bringIntoViewRequester` attaches the requester to this same text.
        Text(result, modifier = Modifier.padding(start = 24.dp).onSizeChanged { size = it }.bringIntoViewRequester(bring).testTag("mine-about-result"), style = TvText.meta)
        // Restarts on any change of result, focus or size. It scrolls only while the row is
        // focused and the text has been measured.
        LaunchedEffect(result, focused, size) {
            if (focused && size != IntSize.Zero) {
                // The rectangle runs past the text by the bottom margin. For example, a 400×40 px
                // text with a 60 px margin requests 0,0 to 400,100, so the margin is scrolled into
                // view as well.
                bring.bringIntoView(Rect(0f, 0f, size.width.toFloat(), size.height + bottomPad))
            }
        }
    }
}

// ── 联系方式：非空的邮箱 / Telegram，各为（标题, 值, 键）。──
private fun contactLines(contact: Contact?): List<Triple<String, String, String>> = listOfNotNull(
    contact?.email?.takeIf { it.isNotEmpty() }?.let { Triple("联系邮箱", it, "email") },
    contact?.telegram?.takeIf { it.isNotEmpty() }?.let { Triple("Telegram", it, "telegram") },
)

/**
 * Shows the contact lines produced by `contactLines` as one card. Only non-empty email and
 * Telegram values appear, each as a title and value pair.
 */
@Composable
private fun ContactCard(lines: List<Triple<String, String, String>>) {
    // No card is drawn for an empty list, so with no contact data the signed-out column holds only
    // the brand card and About.
    if (lines.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth().background(TvColor.card, RoundedCornerShape(16.dp)).padding(horizontal = 32.dp, vertical = 20.dp).testTag("mine-contact"),
    ) {
        // The third element, the focus and test key, is ignored because this card has no focusable
        // rows.
        lines.forEach { (title, value, _) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title keeps its natural width, and the value beside it is clipped with an
                // ellipsis.
                Text(title, style = TvText.body.copy(fontWeight = FontWeight.SemiBold), color = TvColor.ink)
                Text(value, style = TvText.meta, color = TvColor.ink70, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// ── 头像：金底圆 + 邮箱首字母，居中。──

@Composable
private fun Avatar(initial: String) {
    // A fixed 72 dp gold circle with the initial centred inside it.
    Box(modifier = Modifier.size(72.dp).background(TvColor.gold, CircleShape), contentAlignment = Alignment.Center) {
        Text(initial, style = TvText.formTitle.copy(color = TvColor.onGold, fontFamily = atomSerif, textAlign = TextAlign.Center))
    }
}

// ── 金色描边按钮（续期）：金色描边 + 同色小字，获焦转满底。──

@Composable
private fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The same rounded shape goes to `FocusTile` and to the border below, so the fill and the
    // outline line up.
    FocusTile(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(TvSpace.button)) { focused ->
        Box(
            modifier =
                Modifier
                    .background(if (focused) TvColor.focus else Color.Transparent, tileShape)
                    .border(2.dp, if (focused) TvColor.focus else TvColor.gold, RoundedCornerShape(TvSpace.button))
                    .padding(horizontal = 24.dp, vertical = 10.dp),
        ) {
            // Kept to one line so the button keeps its padding-based height.
            Text(text, style = TvText.body.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, color = if (focused) TvColor.onFocus else TvColor.goldBright)
        }
    }
}

/**
 * 操作清单的一行：标题（粗）+ 右对齐的当前值 + 「›」箭头。
 * [onClick] 为 null 时点击无动作、不显示箭头。[dot] 在行左侧亮点（测试锚 [dotTag]）。
 */
@Composable
private fun MineRow(title: String, value: String, onClick: (() -> Unit)?, modifier: Modifier, dot: Boolean = false, dotTag: String = "") {
    // The outer Box lets the dot sit over the tile's start edge without taking any width in the
    // row layout.
    Box(modifier = Modifier.fillMaxWidth()) {
        // The caller's modifier, with its focus key and test tag, goes to the tile, not to the
        // outer Box.
        MineRowTile(title, value, onClick, modifier)
        // The dot carries `dotTag` only when it is shown; with `dot` false the tag is never
        // placed.
        if (dot) {
            Box(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp).size(8.dp).background(TvColor.dot, CircleShape).testTag(dotTag),
            )
        }
    }
}

/**
 * Draws one list row whose colours and background switch on the focus flag that `FocusTile` passes
 * in.
 */
@Composable
private fun MineRowTile(title: String, value: String, onClick: (() -> Unit)?, modifier: Modifier) {
    // A null handler is replaced with an empty lambda, so `FocusTile` always gets a handler and a
    // click does nothing.
    FocusTile(onClick = onClick ?: {}, modifier = modifier.fillMaxWidth()) { focused ->
        val titleColor = if (focused) TvColor.onFocus else TvColor.ink
        // Title and value share the on-focus colour when focused; unfocused, the value uses the
        // dimmer ink70.
        val valueColor = if (focused) TvColor.onFocus else TvColor.ink70
        Row(
            modifier = Modifier.fillMaxWidth().background(if (focused) TvColor.focus else TvColor.card, tileShape).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, color = titleColor, style = TvText.body.copy(fontWeight = FontWeight.SemiBold))
            // The value takes all width left after the title. It is right-aligned within that
            // space and clipped to one line.
            Text(value, style = TvText.meta.copy(textAlign = TextAlign.End), color = valueColor, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (onClick != null) {
                // The chevron is tinted with the value colour, so it changes colour with focus;
                // rows without a handler have no chevron.
                Image(TvIcons.chevronRight, contentDescription = null, colorFilter = ColorFilter.tint(valueColor), modifier = Modifier.size(18.dp))
            }
        }
    }
}

/*
 * A singleton adapter that exposes dateText as a Function1 from Long to String.
 */
private object AccountScreenDateText : Function1<Long, String> {
    override fun invoke(p1: Long): String = dateText(p1)
}

/** 退出登录，之后刷新 [AccountViewModel]。 */
private suspend fun signOut(session: AppSession, vm: AccountViewModel) {
    // Only ApiError is caught, so any other exception skips refresh() and propagates.
    try {
        session.signOut()
    } catch (e: ApiError) {
        // 忽略 ApiError，无论成败都会刷新
    }
    vm.refresh()
}
