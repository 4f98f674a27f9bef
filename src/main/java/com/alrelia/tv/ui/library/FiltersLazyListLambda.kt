/*
 * Wraps one filter row's parameters in a reusable function object that hands them to
 * addFilterItems whenever it is invoked on a lazy list scope.
 */
package com.alrelia.tv.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

private class FiltersLazyListLambda(
    private val row: FilterRow,
    private val chosen: (String) -> Boolean,
    private val vm: LibraryViewModel,
    private val rowIndex: Int,
    private val firstChosen: FocusRequester,
    private val upTo: FocusRequester?,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.addFilterItems(row, chosen, vm, rowIndex, firstChosen, upTo)
    }
}
