/*
 * Renders one title of a resource's pack as a focusable tile in a lazy-list row. The tile's test
 * tag and focus-memory key both come from the resource and title ids. Activating the tile sends
 * the title id to onOpen, and focus is refused whenever passed returns true.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvText

class PackTitlesItemContent(private val items: List<MediaRef>, private val resource: Resource, private val onOpen: (String) -> Unit, private val entryRequester: FocusRequester, private val memory: FocusMemory, private val cardRequester: FocusRequester?, private val passed: () -> Boolean) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    val ref: MediaRef = items.get(index);
    // Example: resource id r1 and title id m9 give pack-r1-m9, so the key stays unique per title
    // within one resource and can be shared by the test tag and remembered focus.
    val key: String = "pack-" + resource.id + '-' + ref.id;
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Titles after the first are separated by a middle dot.
      if (index > 0) {
        Text(text = "\u00b7", style = TvText.Meta);
      }
      // Kept across recompositions until onOpen or ref changes, so the tile reuses the same click
      // action.
      val openAction = remember(onOpen, ref) { PackTitlesOpenAction(onOpen, ref) };
      // The first title is the entry point of the row; every title can move focus back up to the card.
      val tileModifier = Modifier.testTag(key).then(if (index == 0) Modifier.focusRequester(entryRequester) else Modifier).remembered(memory, key).then(if (cardRequester != null) Modifier.moveFocusOn(Key.DirectionUp, cardRequester) else Modifier);
      // Keyed on passed alone, so only a new passed function rebuilds the focus rule.
      val focusPropertiesAction = remember(passed) { PackTitlesFocusPropertiesLambda(passed) };
      FocusTile(openAction, tileModifier.focusProperties(focusPropertiesAction), RoundedCornerShape(6.dp), 1.0f, false, PackTitlesTileContent(ref));
    }
  }
}
