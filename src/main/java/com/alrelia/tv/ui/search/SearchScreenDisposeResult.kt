/*
 * Effect result whose disposal passes the view model and the four captured state holders to
 * commitSearch.
 */
package com.alrelia.tv.ui.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SearchScreenDisposeResult(
    private val vm: SearchViewModel,
    private val done: MutableState<Boolean?>,
    private val text: MutableState<String?>,
    private val ime: MutableState<Boolean?>,
    private val backToIme: MutableState<Boolean?>
) : DisposableEffectResult {
    override fun dispose() {
        // This path always passes false as the final argument.
        commitSearch(vm, done, text, ime, backToIme, false)
    }
}
