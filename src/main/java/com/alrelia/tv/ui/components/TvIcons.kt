/*
 * Builds a fixed set of 24dp outline icons once, when the object is first used, by passing SVG
 * path strings to a shared helper that turns each string into one black stroked path.
 */
package com.alrelia.tv.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Outline icons as ImageVectors: 2dp stroke, round caps and joins. */
object TvIcons {
    /**
     * Each string becomes a separate stroked path on one 24 by 24 viewport, so dp size and path
     * coordinates match one to one; icons with several strokes pass several strings.
     */
    private fun icon(name: String, vararg paths: String): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        for (d in paths) {
            b.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * A circle of radius 8 centred at (11,11), drawn as two arcs, plus the handle.
     */
    val search = icon("Search", "M3 11a8 8 0 1 0 16 0a8 8 0 1 0 -16 0", "m21 21-4.3-4.3")

    /** Download: tray + down-arrow. */
    val download = icon(
        "Download",
        "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4",
        "M7 10l5 5 5-5",
        "M12 15V3",
    )
    val plus = icon("Plus", "M5 12h14", "M12 5v14")
    val check = icon("Check", "M20 6 9 17l-5-5")
    val info = icon("Info", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0", "M12 16v-4", "M12 8h.01")
    val chevronRight = icon("ChevronRight", "m9 18 6-6-6-6")
    val x = icon("X", "M18 6 6 18", "m6 6 12 12")
    val question = icon(
        "Question",
        "M9.09 9a3 3 0 0 1 5.83 1c0 2-3 3-3 3",
        "M12 17h.01",
    )
}
