package com.alrelia.tv.ui.watchlist

import androidx.compose.runtime.DisposableEffectResult

// Dismisses the view model's entry when the effect leaves the composition.
class WatchlistDisposableEffect(private val vm: WatchlistViewModel) : DisposableEffectResult { override fun dispose() = vm.entry.dismiss() }
