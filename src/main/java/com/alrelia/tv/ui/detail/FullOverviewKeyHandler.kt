/*
 * Turns D-pad UP and DOWN key events into scrolling of a ScrollState by a fixed step, launching
 * the suspending scroll in the given scope.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FullOverviewKeyHandler(
    private val step: Float,
    private val scope: CoroutineScope,
    private val scroll: ScrollState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val delta = when (event.key) {
            Key.DirectionDown -> step

            Key.DirectionUp -> -step

            else -> return false
        }
        // Both key-down and key-up events for these arrows are consumed, but only key-down
        // scrolls, so one press moves one step; other keys return false and propagate.
        if (event.type == KeyEventType.KeyDown) {
            scope.launch { scroll.scrollBy(delta) }
        }
        return true
    }
}
