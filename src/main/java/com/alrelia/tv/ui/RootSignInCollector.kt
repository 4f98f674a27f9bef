/*
 * Turns a flow of Unit signals into navigation: every emitted value triggers rootOpenSignIn with
 * the shared stack, auto-focus flag and bar state.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

// Opens the sign-in page for every emitted sign-in request.
internal class RootSignInCollector<T>(
    private val stack: SnapshotStateList<Entry>,
    private val autoFocus: MutableState<Boolean>,
    private val bar: BarState,
) : FlowCollector<Unit> {
    /**
     * The emitted value carries nothing, and a repeated signal simply calls rootOpenSignIn again.
     */
    override suspend fun emit(value: Unit): Unit = rootOpenSignIn(this.stack, this.autoFocus, this.bar)

}
