/*
 * Binds a fixed row index to a row callback as a no-argument function.
 */
package com.alrelia.tv.ui.home

/** Reports row [i] to [onRow]. */
internal class ShelfOnRowCallback(
    private val onRow: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = onRow(i)
}
