/*
 * Draws an on-screen keyboard with a grid of character keys and a three-key action row, and
 * connects every key to the focus system. Keyboard lays out the keys and applies keyFocus to each
 * one. keyFocus looks up that key's requester in KeyboardFocus, records the key as last focused,
 * and adds the exit routes for the top row and the last column. KeyCap only draws a key and
 * reports clicks. KeyboardFocus must hold a requester for every key name used here.
 */
package com.alrelia.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.entersAt
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.upToTab
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText

/**
 * Six columns split the 36 characters into six full rows, so every row has a key in the last
 * column.
 */
private const val COLUMNS = 6
/**
 * Key width and gap set the layout width: 6 × 52 + 5 × 8 = 352dp.
 */
private val KeyW = 52.dp
private val KeyH = 40.dp
private val KeyGap = 8.dp
private val KeyShape = RoundedCornerShape(8.dp)

/** A–Z then 0–9, laid out in [COLUMNS] columns. */
internal val LETTERS: List<List<Char>> = (('A'..'Z') + ('0'..'9')).chunked(COLUMNS)

/** Total keyboard width; the bottom action row splits it into three keys. */
val KeyboardWidth: Dp = KeyW * COLUMNS + KeyGap * (COLUMNS - 1)

/**
 * The search onscreen keyboard. A–Z and 0–9 keys feed the query via [onKey]; a bottom row holds
 * Clear, Delete and the IME / voice action. Focus enters at the "A" key, and keys in the last
 * column route `right` to [requester].
 */
@Composable
fun Keyboard(
    memory: FocusMemory,
    focus: KeyboardFocus,
    requester: FocusRequester?,
    onKey: (Char) -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit,
    onIme: () -> Unit,
) {
    // When focus enters the keyboard as a whole, it lands on the requester for "A", so that entry
    // must exist in focus.requesters.
    Column(
        modifier = Modifier.entersAt(focus.requesters.getValue("A")),
        verticalArrangement = Arrangement.spacedBy(KeyGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // rowIndex is passed down so that only row 0 gets the upward route to the tabs.
        LETTERS.forEachIndexed { rowIndex, row ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
                // Only col 5 counts as the last column, so the right edge of each row routes out.
                row.forEachIndexed { col, letter ->
                    val key = letter.toString()
                    KeyCap(
                        label = key,
                        width = KeyW,
                        onClick = { onKey(letter) },
                        modifier = Modifier.keyFocus(focus, memory, requester, key, rowIndex, lastColOfRow = col == COLUMNS - 1),
                    )
                }
            }
        }
        // The two gaps are subtracted before dividing so the action row matches the grid width:
        // (352 − 16) / 3 = 112dp, and 3 × 112 + 2 × 8 = 352dp.
        val actionW = (KeyboardWidth - KeyGap * 2) / 3
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
            // Action keys use row index LETTERS.size, which is 6, so they never get the up route.
            // Only "ime", the last of them, routes right out.
            KeyCap("清空", actionW, onClear, Modifier.keyFocus(focus, memory, requester, "clear", LETTERS.size, lastColOfRow = false))
            KeyCap("删除", actionW, onDelete, Modifier.keyFocus(focus, memory, requester, "delete", LETTERS.size, lastColOfRow = false))
            KeyCap("输入法 / 语音", actionW, onIme, Modifier.keyFocus(focus, memory, requester, "ime", LETTERS.size, lastColOfRow = true))
        }
    }
}

/** Per-key focus wiring: test tag, requester, focus memory and last-focused tracking. */
@Composable
private fun Modifier.keyFocus(
    focus: KeyboardFocus,
    memory: FocusMemory,
    requester: FocusRequester?,
    key: String,
    rowIndex: Int,
    lastColOfRow: Boolean,
): Modifier {
    // This tag is used both as the test tag and as the name that memory stores for this key. The
    // bare key name is used for the requester lookup and for last.
    val tag = "key-$key"
    // getValue throws if KeyboardFocus has no requester for this key. Only "A" passes ghost =
    // true, which matches the keyboard's entry point.
    var m = testTag(tag)
        .focusRequester(focus.requesters.getValue(key))
        .remembered(memory, tag, first = key == "A")
        .onFocusChanged { if (it.isFocused) focus.last = key }
    // The last column routes `right` out to the given requester, or blocks it when there is none.
    if (lastColOfRow) m = m.focusProperties { right = requester ?: FocusRequester.Cancel }
    // Keys in the first row get the upward route to the tabs.
    if (rowIndex == 0) m = m.upToTab()
    return m
}

@Composable
private fun KeyCap(label: String, width: Dp, onClick: () -> Unit, modifier: Modifier) {
    // The focused flag from FocusTile selects both the background and the label colour.
    FocusTile(onClick = onClick, modifier = modifier, shape = KeyShape, focusedScale = 1f, border = false) { focused ->
        Box(
            modifier = Modifier
                .width(width)
                .height(KeyH)
                .background(if (focused) TvColor.focus else TvColor.ghost, tileShape),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps every label, including the longer IME / voice one, on a single
            // line.
            Text(
                label,
                color = if (focused) TvColor.onFocus else TvColor.ink,
                maxLines = 1,
                style = TvText.meta.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
