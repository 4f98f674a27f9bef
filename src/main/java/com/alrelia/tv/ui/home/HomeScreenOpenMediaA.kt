/*
 * A no-argument click callback that opens the captured media through onOpen.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.Media

internal class HomeScreenOpenMediaA(private val onOpen: (Media) -> Unit, private val media: Media) : () -> Unit {
  override fun invoke() = onOpen(media)
}
