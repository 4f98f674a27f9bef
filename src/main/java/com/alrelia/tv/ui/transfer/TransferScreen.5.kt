/*
 * Renders labeled form rows and a submit button for the transfer screen on TV. FormRow builds one
 * local Content layout and places it either in a plain Box or inside FocusTile, depending on
 * whether a click handler exists. FocusTile's focused flag is passed down to recolor the row
 * background and text. SubmitButton uses FocusTile the same way for an icon and label.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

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
    // The focused flag is discarded, so the content keeps its colors when focused.
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(TvSpace.button),
        1f,
        false,
    ) { _ ->
        Box(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("转存到 115")
            }
        }
    }
}
