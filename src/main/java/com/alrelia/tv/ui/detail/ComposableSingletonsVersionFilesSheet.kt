/*
 * Draws the pill inside a focus tile: the Boolean focus flag picks one foreground colour for both
 * the icon and the label, and switches the pill background between the focus colour and PillFill.
 * Both are clipped to tileShape and laid out in one centred row with 6 dp gaps.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.alrelia.tv.ui.components.FocusTileScope
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText

// Pill content of the "save this version" tile; colours follow the focus state.
internal val lambda1: @Composable FocusTileScope.(Boolean) -> Unit = { focused ->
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
