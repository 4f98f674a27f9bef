package com.alrelia.tv.ui.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class SearchScreenEffectLambda(
    private val vm: SearchViewModel,
    private val done: MutableState<Boolean?>,
    private val text: MutableState<String?>,
    private val ime: MutableState<Boolean?>,
    private val backToIme: MutableState<Boolean?>
) : Function1<DisposableEffectScope?, DisposableEffectResult?> {
    override operator fun invoke(p0: DisposableEffectScope?) = searchScreenEffect(
        vm = vm,
        done = done,
        text = text,
        ime = ime,
        backToIme = backToIme,
        `$this$DisposableEffect` = p0,
    )

}
