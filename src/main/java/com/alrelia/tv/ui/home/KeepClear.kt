/*
 * Bring-into-view policy that scrolls just enough to keep the focused item at least margin away
 * from both container edges.
 */
package com.alrelia.tv.ui.home

import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * 滚动到让获焦项离两边至少留出 margin；两头同时越界时不滚动。
 */
internal class KeepClear(private val margin: Float) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val nearEdge = offset - margin
        // Example: margin 20, container 100, offset 90, size 20 gives nearEdge 70 and farEdge 30,
        // so the result is a 30-pixel forward scroll.
        val farEdge = offset + size - (containerSize - margin)
        return when {
            nearEdge < 0f && farEdge > 0f -> 0f // 项比可用区域还大：不滚
            nearEdge < 0f -> nearEdge
            farEdge > 0f -> farEdge
            else -> 0f
        }
    }
}
