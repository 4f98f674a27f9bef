/*
 * Bring-into-view policy that always returns zero, so focus moves never scroll the container.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.gestures.BringIntoViewSpec

/** 永不为获焦项自动滚动。 */
internal object StayPut : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
