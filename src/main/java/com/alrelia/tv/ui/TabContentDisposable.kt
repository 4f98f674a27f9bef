/*
 * Compose calls dispose when the effect leaves composition or its keys change, so all cleanup for
 * the tab content runs here.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.alrelia.tv.update.UpdateController

/** dispose 时注销生命周期观察者，并通知 [UpdateController]。 */
private class TabContentDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val upgrade: UpdateController,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs first, so the observer gets no further lifecycle events before the controller
        // is told.
        lifecycle.removeObserver(observer)
        upgrade.mineLeft()
    }
}
