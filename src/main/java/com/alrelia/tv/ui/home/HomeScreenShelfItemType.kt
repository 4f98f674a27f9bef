/*
 * Still reads items at the index, so an index outside the list throws before null is returned.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.Media

/** Every item shares the default (null) content type. */
internal class HomeScreenShelfItemType(private val items: List<Media>) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? {
    items[p1]
    return null
  }
}
