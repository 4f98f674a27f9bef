/*
 * Works with SafetyNet in two steps. When the catcher holds focus and a net key goes down, it asks
 * rootRescueFocus to move focus and records the key. It then consumes that key's matching key-up.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.alrelia.tv.ui.components.FocusRescue

// Swallows the key-up of a rescued key; on key-down of a net key while the catcher holds focus, rescues focus.
internal class RootKeyHandler(
    private val net: SafetyNet,
    private val rescue: FocusRescue,
    private val autoFocus: MutableState<Boolean>,
    private val stack: SnapshotStateList<Entry>,
    private val tabFocus: Map<Tab, FocusRequester>,
    private val tab: MutableState<Tab>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        // Consuming the recorded key's release keeps it from reaching whatever gained focus from
        // the rescue, and clearing swallow means this happens only once.
        if (e.type == KeyEventType.KeyUp && e.key == net.swallow) {
            net.swallow = null
            return true
        }
        // Only key-down events for keys in NET_KEYS, while net.onCatcher is true, can trigger a
        // rescue; everything else passes through unconsumed.
        if (e.type != KeyEventType.KeyDown || !net.onCatcher || !NET_KEYS.contains(element = e.key)) {
            return false
        }
        // If the rescue fails, the key-down is not consumed and swallow stays as it was.
        if (!rootRescueFocus(rescue = this.rescue, autoFocus, stack = this.stack, tabFocus = this.tabFocus, tab = this.tab)) {
            return false
        }
        // Recording the key arms the key-up branch above. A later rescue overwrites it, so only
        // the most recent rescued key is swallowed.
        net.swallow = e.key
        return true
    }

}
