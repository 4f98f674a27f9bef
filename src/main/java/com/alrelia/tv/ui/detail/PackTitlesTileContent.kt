/*
 * Draws a pack title's label inside its focus tile, using the tile's own shape for the highlight.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.ui.components.FocusTileScope
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText

internal class PackTitlesTileContent(private val ref: MediaRef) : Function4<FocusTileScope, Boolean, Composer, Int, Unit> {
  override fun invoke(
    tileScope: FocusTileScope,
    focused: Boolean,
    composer: Composer,
    changed: Int,
  ) {
    // Focus swaps both colors: a focused tile shows TvColor.OnFocus text on TvColor.Focus, and an
    // unfocused one shows TvColor.GoldBright text on a transparent background; long titles stay on
    // one line.
    Text(text = ref.title, modifier = Modifier.background(color = if (focused) TvColor.Focus else Color.Transparent, shape = tileScope.tileShape).padding(horizontal = 8.dp, vertical = 4.dp), maxLines = 1, style = TvText.Meta.copy(color = if (focused) TvColor.OnFocus else TvColor.GoldBright));
  }
}
