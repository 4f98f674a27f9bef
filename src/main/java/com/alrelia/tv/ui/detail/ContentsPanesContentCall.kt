/*
 * Captures every argument of contentsPanesContent so the call can be handed around as a
 * two-argument composable lambda, which later supplies only the composer and change flags.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.ContentGroup
import com.alrelia.tv.core.api.VersionContents
import kotlin.ranges.IntRange

/** Calls back into the contents panes with the captured arguments and the given composer. */
class ContentsPanesContentCall(
    private val contents: VersionContents,
    private val group: ContentGroup,
    private val index: Int,
    private val range: IntRange,
    private val selected: Int?,
    private val requester: FocusRequester,
    private val target: FocusRequester,
    private val onExit: () -> Unit,
    private val enabled: Boolean,
    private val touched: (Int, Int) -> Unit,
    private val touchedByIndex: Modifier,
    private val previewIndex: Int,
    private val currentPick: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Forwards the stored values in the same order, appending the composer and changed bits that
     * the caller passes at run time.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) = contentsPanesContent(contents, group, index, range, selected, requester, target, onExit, enabled, touched, touchedByIndex, previewIndex, currentPick, composer, changed)
}
