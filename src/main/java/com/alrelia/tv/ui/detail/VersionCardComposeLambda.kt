/*
 * Wraps one versionCardContent call as a function of Composer and flags, so the card can be drawn
 * again with exactly the arguments it first captured.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.ui.components.FocusMemory

class VersionCardComposeLambda(private val resource: Resource, private val items: List<MediaRef>, private val onOpen: (String) -> Unit, private val memory: FocusMemory, private val entryRequester: FocusRequester, private val modifier: Modifier, private val cardRequester: FocusRequester?, private val passed: () -> Boolean, private val changed: Int, private val defaults: Int) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, flags: Int) {
    // The captured changed and defaults masks and the caller's flags are passed side by side to
    // versionCardContent; nothing here combines them.
    versionCardContent(resource, items, onOpen, memory, entryRequester, modifier, cardRequester, passed, changed, defaults, composer, flags);
  }
}
