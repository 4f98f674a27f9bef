/*
 * A suspending block that tries to put focus on the catcher requester, guided by the SafetyNet
 * flags has and catching.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.components.tryFocus
import kotlinx.coroutines.CoroutineScope

// Waits one frame, then moves focus to the catcher unless the safety net already has focus.
internal class RootFocusCatcher(
    private val net: SafetyNet,
    private val catcher: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the next frame, so the check and the focus request run after it rather
        // than during the current one.
        withFrameNanos { _ ->
        }
        if (net.has) {
            return
        }
        // catching is set before the request and cleared again if tryFocus reports failure, so it
        // stays true only after a successful request.
        net.catching = true
        if (!this.catcher.tryFocus()) {
            net.catching = false
        }
    }

}
