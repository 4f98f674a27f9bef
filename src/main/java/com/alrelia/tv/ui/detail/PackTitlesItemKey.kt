/*
 * Turns a list index into a lazy-list key by giving the key function both the index and the
 * MediaRef at that index.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.MediaRef

class PackTitlesItemKey(private val key: (Int, MediaRef) -> Any, private val items: List<MediaRef>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(index, items.get(index));
  }
}
