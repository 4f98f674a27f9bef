/*
 * Redirects Up presses on grid items 0 through 5 back to the filter chips and leaves all other
 * keys unhandled.
 */
package com.alrelia.tv.ui.library

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class GridKeyHandler(private val index: Int, private val vm: LibraryViewModel) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Up from the first six items sends focus back to the chosen "kind" chip.
        if (index < 6 && event.key == Key.DirectionUp) {
            // Both key-down and key-up are consumed, but only key-down sets the remembered focus
            // key to the chosen kind chip's tag and expands the filters. For example, at index 3
            // one Up press returns true twice but acts once.
            if (event.type == KeyEventType.KeyDown) {
                vm.focus.key = chipTag("kind", vm.filters.value.kind)
                vm.collapse(false)
            }
            return true
        }
        return false
    }
}
