/*
 * Composes one shelf row. It works out whether the row is the lead row and binds its index into
 * the row callback. It then hands everything to ShelfRow, together with the shared position state
 * and start map.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alrelia.tv.core.api.Home
import com.alrelia.tv.core.api.HomeShelf
import com.alrelia.tv.core.api.Media

/** The body of one shelf row (dispatches to [ShelfRow]). */
internal class ShelfBody(
    private val shelf: HomeShelf,
    private val vm: HomeViewModel,
    private val imageUrl: (String?, String?) -> String,
    private val shown: Boolean,
    private val at: MutableState<Pair<String, Int>>,
    private val starts: MutableMap<String, () -> Unit>,
    private val home: Home,
    private val i: Int,
    private val onRow: (Int) -> Unit,
    private val onOpen: (Media) -> Unit,
    private val onShelf: (Map<String, String>) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the home has no hero, the first shelf is the lead row
        val leadRow = home.hero.isEmpty() && i == 0
        // Remembered on onRow and i so ShelfRow gets the same callback object across
        // recompositions; row 3's callback reports 3.
        val onRowIdx = remember(onRow, i) { ShelfOnRowCallback(onRow, i) }
        ShelfRow(shelf, vm, imageUrl, shown, at, starts, leadRow, onRowIdx, onOpen, onShelf)
    }
}
