/*
 * Keeps bar.key equal to the key just pressed: a key-down stores it, and any other event type
 * clears it to null.
 */
package com.alrelia.tv.ui

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Records the pressed key on the bar state and never consumes the event.
internal class RootBarKeyHandler(private val bar: BarState) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        this.bar.key = if (e.type == KeyEventType.KeyDown) e.key else null
        // Returning false lets the event continue to other handlers.
        return false
    }

}
