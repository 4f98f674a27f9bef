/*
 * Shared focusable controls and formatters for TV screens. FocusTile tracks its own focus, scales
 * and borders itself, and routes taps, accessibility clicks and centre/enter key releases into one
 * onClick. TvButton and Chip wrap FocusTile with scale 1 and no border, paint their own focused
 * background through tileShape, and block focus when disabled. Two composition locals let a caller
 * force the focused look or turn off clipping for a whole subtree. ErrorRetry pairs a message with
 * a TvButton, and TvTextField is a single-line BasicTextField that hands up/down presses to the
 * focus manager.
 */
package com.alrelia.tv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * 跨页通用组件。[FocusTile] 集中了卡片、按钮、芯片等可聚焦瓷片的焦点外观：
 * 放大、焦点边框、裁剪、无障碍语义及点击/按键触发。
 */

private val ChipHeight = 36.dp
/**
 * Halves the alpha of TvColor.line, so an alpha of 0.4 becomes 0.2; here it serves only as the
 * border of a disabled TvTextField.
 */
private val LineOff = TvColor.line.copy(alpha = TvColor.line.alpha / 2) // 禁用输入框的暗边

/** 遥控器/输入工具激活键（中心/回车）。 */
private val CLICK_KEYS = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * 为 true 时，[FocusTile] 即使自身未获焦点也按聚焦态绘制。默认 `false`。
 */
val LocalForcedFocus = compositionLocalOf { false }

/**
 * 是否按瓷片形状裁剪 [FocusTile]。默认 `true`。
 */
val LocalTileClip = staticCompositionLocalOf { true }

/**
 * 一个可聚焦的点击目标。聚焦（或 [LocalForcedFocus] 为 true）时按 [focusedScale] 放大，
 * 并在 [border] 为 true 时绘制焦点边框。内容经 [FocusTileScope] 取得瓷片形状，
 * 参数为当前是否处于聚焦态。
 */
@Composable
fun FocusTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(TvSpace.radius),
    focusedScale: Float = 1.1f,
    border: Boolean = true,
    content: @Composable FocusTileScope.(focused: Boolean) -> Unit,
) {
    // focused reflects only this tile's real focus, while active also honours LocalForcedFocus, so
    // a forced tile scales and shows its border without holding focus.
    var focused by remember { mutableStateOf(false) }
    val active = focused || LocalForcedFocus.current
    // 手势与按键回调挂在长期存活的 Modifier 上，始终调用最新的 onClick
    val click by rememberUpdatedState(onClick)
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // Scaling inside graphicsLayer enlarges only the drawing, not the measured size,
                // so neighbouring tiles keep their positions when this one grows.
                val s = if (active) focusedScale else 1f
                scaleX = s
                scaleY = s
            }
            .then(if (border) Modifier.border(4.dp, if (active) TvColor.focus else Color.Transparent, shape) else Modifier)
            .then(if (LocalTileClip.current) Modifier.clip(shape) else Modifier)
            .semantics(mergeDescendants = true) {
                // With mergeDescendants the whole tile reads as one button, and the accessibility
                // click runs the same latest onClick and returns true to report it handled.
                role = Role.Button
                onClick {
                    click()
                    true
                }
            }
            .pointerInput(Unit) { detectTapGestures { click() } }
            .onKeyEvent { event ->
                if (event.key !in CLICK_KEYS) return@onKeyEvent false
                // Both KeyDown and KeyUp of an activation key are consumed so parents never see
                // them, but click fires only on KeyUp, so a held key that sends repeated KeyDowns
                // triggers once.
                if (event.type == KeyEventType.KeyUp) click()
                true
            }
            .focusable(),
    ) {
        // Content receives active rather than focused, so forced focus also restyles it; the scope
        // carries the Box scope and the tile shape for drawing backgrounds that match the clip.
        FocusTileScope(this, shape).content(active)
    }
}

/**
 * 可聚焦按钮。聚焦时以 [TvColor.focus] 作底，否则为 [TvColor.ghost]。[dim] 时文字与图标
 * 淡为 [TvColor.ink45]。[enabled]=false 时按钮不可聚焦、不可点击，文字与图标淡为
 * [TvColor.ink45]。
 */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    dim: Boolean = false,
    enabled: Boolean = true,
) {
    // When disabled, a remembered empty lambda keeps the onClick identity stable across
    // recompositions; canFocus false keeps the D-pad away, and taps still reach FocusTile but do
    // nothing.
    FocusTile(
        onClick = if (enabled) onClick else remember { {} },
        modifier = modifier
            .semantics { if (!enabled) disabled() }
            .focusProperties { canFocus = enabled },
        shape = RoundedCornerShape(TvSpace.button),
        focusedScale = 1f,
        border = false,
    ) { focused ->
        val fg = when {
            // The enabled check is needed because LocalForcedFocus can make focused true even when
            // canFocus is false; without it a forced, disabled button would show focus colours.
            focused && enabled -> TvColor.onFocus
            !enabled -> TvColor.ink45
            dim -> TvColor.ink45
            else -> TvColor.ink
        }
        // The background is painted with tileShape, the same rounded shape FocusTile clips to, so
        // the focused fill lines up with the clip edge.
        Row(
            modifier = Modifier
                .background(if (focused && enabled) TvColor.focus else TvColor.ghost, tileShape)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon is tinted with the same fg as the text, so both dim or switch to onFocus
            // together.
            if (icon != null) {
                Image(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(fg),
                )
            }
            Text(text = text, color = fg, maxLines = 1, style = TvText.body.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

/**
 * 芯片。选中用 [TvColor.goldSoft] 作底；聚焦时以 [TvColor.focus] 铺满。
 * [enabled]=false 时与 [TvButton] 一样不可聚焦、不可点击。
 */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A 50 percent corner radius gives pill-shaped ends whatever width the text produces.
    FocusTile(
        onClick = if (enabled) onClick else remember { {} },
        modifier = modifier
            .semantics {
                // The selected state is exposed to accessibility even while the chip is disabled.
                this.selected = selected
                if (!enabled) disabled()
            }
            .focusProperties { canFocus = enabled },
        shape = RoundedCornerShape(percent = 50),
        focusedScale = 1f,
        border = false,
    ) { focused ->
        val container = when {
            // Container priority is focus, then selection, then ghost; a selected but disabled
            // chip falls back to ghost with ink45 text.
            focused && enabled -> TvColor.focus
            selected && enabled -> TvColor.goldSoft
            else -> TvColor.ghost
        }
        val fg = when {
            focused && enabled -> TvColor.onFocus
            !enabled -> TvColor.ink45
            // goldBright is reached only for an enabled, unfocused selected chip, because the
            // earlier branches catch every other case.
            selected -> TvColor.goldBright
            else -> TvColor.ink
        }
        // The fixed ChipHeight and horizontal-only padding keep chips in a row the same height
        // regardless of their text.
        Box(
            modifier = Modifier
                .height(ChipHeight)
                .background(container, tileShape)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = text, color = fg, maxLines = 1, style = TvText.meta)
        }
    }
}

/** 加载/空状态用内联消息。 */
@Composable
fun Message(text: String, modifier: Modifier = Modifier) {
    // The vertical padding is appended after the caller's modifier, so the caller's size and
    // placement apply outside it.
    Text(
        text = text,
        modifier = modifier.padding(vertical = 8.dp),
        style = TvText.body.copy(color = TvColor.ink70),
    )
}

/** 页面标题，用 [TvText.pageTitle]。 */
@Composable
fun ScreenTitle(text: String) {
    Text(text = text, style = TvText.pageTitle)
}

/** 列表为空时的提示，同 [Message]。 */
@Composable
fun EmptyState(text: String) {
    Message(text)
}

/** 整页读取中的提示，同 [Message]。 */
@Composable
fun PageSpinner() {
    Message("正在加载…")
}

/**
 * 带标题、说明和一个按钮的卡片（登录、重试等）。[modifier] 作用于按钮，焦点记忆挂在这里。
 */
@Composable
fun ActionPoster(
    title: String,
    hint: String,
    button: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = Modifier
            .background(TvColor.card, RoundedCornerShape(TvSpace.radius))
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(TvSpace.gapSm),
    ) {
        Text(text = title, style = TvText.section)
        Text(text = hint, style = TvText.meta)
        TvButton(button, onClick, modifier = modifier)
    }
}

/**
 * 错误行：消息 + 重试按钮。[autoFocus] 为 true 时重试按钮经 [initialFocus] 获得初始焦点；
 * [buttonModifier] 作用于重试按钮。
 */
@Composable
fun ErrorRetry(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    buttonModifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TvSpace.gap),
    ) {
        Text(text = message, style = TvText.body.copy(color = TvColor.goldBright))
        // The retry button's modifier and the autoFocus flag are both passed through initialFocus
        // before reaching TvButton.
        TvButton("重试", onRetry, modifier = buttonModifier.initialFocus(autoFocus))
    }
}

/** 秒级时间戳格式化为 yyyy-MM-dd；非正值显示 "—"。 */
fun dateText(epochSeconds: Long): String =
    if (epochSeconds <= 0) "—"
    else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(epochSeconds * 1000))

/** 字节数格式化为 GB（一位小数）或 MB（至少 1）；非正值返回空串。 */
fun sizeLabel(bytes: Long): String =
    if (bytes <= 0) "" else if (bytes >= 1024L * 1024 * 1024) String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024)) else "${maxOf(1, (bytes / (1024.0 * 1024)).roundToLong())} MB"

/**
 * 单行文本输入框。按下遥控器上/下方向键时把焦点移出输入框；IME 动作先调用
 * [onAction]，再执行 [imeAction] 的默认动作。[enabled]=false 时文字与占位变暗。
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    width: Dp = 560.dp,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    enabled: Boolean = true,
) {
    // The focus manager is read during composition and used later inside the key handler.
    val focusManager = LocalFocusManager.current
    // This local focus flag is used only to pick the border colour; the text field keeps its own
    // focus handling.
    var focused by remember { mutableStateOf(false) }
    val style = if (enabled) TvText.body else TvText.body.copy(color = TvColor.ink45)
    // A single-lambda KeyboardActions covers every IME action, calling onAction first and then the
    // default behaviour for imeAction, for example moving focus forward for Next.
    val keyboardActions = KeyboardActions { onAction(); defaultKeyboardAction(imeAction) }
    // onPreviewKeyEvent sees keys before the text field does, so up and down never reach the
    // field; only KeyDown is handled, and KeyUp passes through untouched.
    val fieldModifier = modifier
        .width(width)
        .onFocusChanged { focused = it.isFocused }
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // The moveFocus result is returned, so if there is no target in that direction the
            // event is not consumed and continues to the field.
            when (event.key) {
                Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                else -> false
            }
        }
    // singleLine keeps Enter from inserting a newline, so it triggers the IME action instead.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = fieldModifier,
        enabled = enabled,
        readOnly = false,
        textStyle = style,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(TvColor.gold),
    ) { inner ->
        val line = when { focused -> TvColor.goldBright; enabled -> TvColor.line; else -> LineOff }
        // The decoration box draws the border and the raised background; the border is goldBright
        // when focused, line when enabled, and LineOff otherwise.
        Box(
            modifier = Modifier
                .border(2.dp, line, RoundedCornerShape(TvSpace.radius))
                .background(TvColor.raised, RoundedCornerShape(TvSpace.radius))
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            // The placeholder is drawn under inner in the same Box and only while value is empty,
            // so the cursor sits over it.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = TvText.body.copy(color = if (enabled) TvColor.ink70 else TvColor.ink45),
                )
            }
            // BasicTextField requires the inner text field to be placed exactly once inside the
            // decoration box.
            inner()
        }
    }
}
