/*
 * Builds a lazy list key for an index by passing the index and its media item to key.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.Media

internal class HomeScreenShelfItemKey(private val key: (Int, Media) -> Any, private val items: List<Media>) : (Int) -> Any {
  override fun invoke(p1: Int): Any = key(p1, items[p1])
}
