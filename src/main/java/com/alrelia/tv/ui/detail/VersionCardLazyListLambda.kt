/*
 * Adapts the version card's lazy-list builder to a plain function of LazyListScope, forwarding the
 * captured titles, resource, open callback, focus requesters, focus memory and passed check to
 * packTitlesContent.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.ui.components.FocusMemory

class VersionCardLazyListLambda(private val items: List<MediaRef>, private val resource: Resource, private val onOpen: (String) -> Unit, private val entryRequester: FocusRequester, private val memory: FocusMemory, private val cardRequester: FocusRequester?, private val passed: () -> Boolean) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    // The list scope goes in last, after every captured value, matching the parameter order of
    // packTitlesContent.
    packTitlesContent(items, resource, onOpen, entryRequester, memory, cardRequester, passed, scope);
  }
}
