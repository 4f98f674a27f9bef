package com.alrelia.tv.ui

import androidx.compose.ui.input.key.Key

// Last key seen by the tab bar and the tab it belongs to.
internal class BarState {
    var key: Key? = null; var tab: Tab? = null
    // Read by the root's bar-key block; nothing sets them, so a held side key resets the bar.
    var back: Tab? = null; var forward: Tab? = null; var selector: Tab? = null; var blocked = false

    // Holds the bar at the given key again.
    fun showAt(key: Key) { this.key = key }

    fun reset() { key = null; tab = null }
}
