package com.alrelia.tv.ui.search

import androidx.compose.ui.focus.FocusRequester

/**
 * Focus state for the soft keyboard.
 *
 * [requesters] maps each key (letters / "clear" / "delete" / "ime") to a [FocusRequester].
 *
 * [last] holds the most-recently-focused key ("A" at start).
 */
class KeyboardFocus {
    /**
     * One [FocusRequester] per key. Keys are the letters of [LETTERS] as strings
     * and the literal strings "clear", "delete", "ime" for the special buttons.
     */
    val requesters: Map<String, FocusRequester> =
        (LETTERS.flatten().map { it.toString() } + listOf("clear", "delete", "ime"))
            .associateWith { FocusRequester() }
    /**
     * The most-recently-focused key.
     */
    var last: String = "A"
}
