/*
 * Holds measured positions of the left pane and turns a focused place into a scroll offset. The
 * pane fills cellsTop and groupBottoms as it measures. The target method then reads them together
 * with the scroll state and returns where to scroll, or null to leave the scroll as it is.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Measured positions in the left pane used to scroll focus into view.
 * [cellsTop] is the first grid row's y inside the pane (negative until
 * measured); [groupBottoms] holds each group's bottom.
 */
internal class LeftPlaces(groups: Int) {
    val groupBottoms = FloatArray(groups)
    var cellsTop = -1f

    /**
     * Scroll value that brings a focused place into view: a framed cell range
     * (null when it is already fully visible) or the bottom of group [onGroup].
     * Null also when the place is unknown.
     */
    fun target(framed: IntRange?, onGroup: Int?, scroll: ScrollState, density: Density): Int? {
        val viewport = scroll.viewportSize
        val wanted = if (framed != null) {
            if (cellsTop < 0f) return null  // cells not measured yet
            with(density) {
                val rowStep = (CellHeight + CellGap).toPx()
                // nine cells per grid row
                val top = cellsTop + rowStep * ((framed.first - 1).coerceAtLeast(0) / 9) -
                        FrameReach.toPx()
                val bottom = cellsTop + rowStep * ((framed.last - 1).coerceAtLeast(0) / 9) +
                        CellHeight.toPx() + FrameReach.toPx()
                when {
                    top < scroll.value -> top
                    bottom > scroll.value + viewport -> min(top, bottom - viewport)
                    else -> return null
                }
            }
        } else {
            val bottom = onGroup?.let { groupBottoms.getOrElse(it) { 0f } } ?: return null
            max(0f, bottom - viewport)
        }
        // Rounding away from the current offset means a fractional target still reveals the whole
        // place.
        return if (wanted < scroll.value) floor(wanted).toInt() else ceil(wanted).toInt()
    }
}
