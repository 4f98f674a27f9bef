/*
 * Each Unit the flow emits gets a function from signInOf for the held State and calls it at once.
 */
package com.alrelia.tv.ui.home

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenSignInCollector<T>(private val signIn: State<() -> Unit>) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) = signInOf(signIn)()
}
