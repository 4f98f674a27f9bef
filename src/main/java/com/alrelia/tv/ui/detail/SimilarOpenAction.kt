/*
 * Callback that opens a similar title by passing its id to onOpen.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.Media

/** Opens the similar title [m]. */
private class SimilarOpenAction(
    private val onOpen: (String) -> Unit,
    private val m: Media,
) : () -> Unit {
    override fun invoke() = onOpen(m.id)
}
