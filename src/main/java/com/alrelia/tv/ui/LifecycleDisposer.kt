/*
 * Disposal result that undoes a lifecycle observer registration, so the observer stops receiving
 * events once the effect leaves composition or restarts.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the lifecycle observer on disposal.
internal class LifecycleDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { this.lifecycle.removeObserver(observer = this.observer) }

}
