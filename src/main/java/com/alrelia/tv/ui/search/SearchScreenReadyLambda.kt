package com.alrelia.tv.ui.search

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.ui.components.FocusMemory

class SearchScreenReadyLambda(
    private val ready: SearchViewModel.Results.Ready,
    private val content: Function2<SearchViewModel.SearchUi, Composer?, Unit>,
    private val requester: FocusRequester,
    private val modifier: Modifier,
    private val memory: FocusMemory,
    private val onAction: Function1<String, Unit>,
    private val onQuery: Function1<String, Unit>,
    private val onFocus: Function1<String, Unit>,
    private val onDismiss: Function0<Unit>,
    private val changed: Int
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p0: Composer?, p1: Int?) = searchScreenReady(
        ready = ready,
        content = content,
        requester = requester,
        modifier = modifier,
        memory = memory,
        onAction = onAction,
        onQuery = onQuery,
        onFocus = onFocus,
        onDismiss = onDismiss,
        changed = changed,
        `$composer` = p0,
        `$changed` = p1,
    )

}
