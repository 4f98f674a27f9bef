/*
 * Zero-argument callback that calls onOpen with the media it was built with.
 */
package com.alrelia.tv.ui.library

import com.alrelia.tv.core.api.Media

private class GridOpenMedia(
    private val onOpen: (Media) -> Unit,
    private val media: Media,
) : () -> Unit {
    override fun invoke() = onOpen(media)
}
