/*
 * Binds one media item to onOpen so a parameterless callback can open it.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.Media

internal class HomeScreenOpenMediaB(private val onOpen: (Media) -> Unit, private val media: Media) : () -> Unit {
  override fun invoke() = onOpen(media)
}
