/*
 * Content for a focusable transfer button tile. Its Boolean parameter is the focus flag. One
 * colour chosen from that flag tints both the icon and the label, and the row's background
 * switches between the focus and ghost colours.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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

/**
 * f is true while the tile has focus; c keeps icon and text the same colour in both states.
 */
internal val transferScreenLambda2: @Composable FocusTileScope.(Boolean) -> Unit = { f ->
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
