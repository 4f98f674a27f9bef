/*
 * Acts only when focus is gained. It calls vm.collapse(true) first and then reports this item's
 * index through vm.focused.
 */
package com.alrelia.tv.ui.library

import androidx.compose.ui.focus.FocusState

private class FocusCollapse(
    private val vm: LibraryViewModel,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            vm.collapse(true)
            vm.focused(index)
        }
    }
}
