/*
 * Reports a null content type for every pack title, so all rows share one type.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.MediaRef

class PackTitlesItemContentType(private val items: List<MediaRef>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items.get(index);
    return null;
  }
}
