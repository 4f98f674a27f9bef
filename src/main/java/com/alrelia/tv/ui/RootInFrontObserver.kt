/*
 * Wraps inFront as a suspending block; the coroutine scope is ignored and only deps is passed.
 */
package com.alrelia.tv.ui

import kotlinx.coroutines.CoroutineScope

// Runs inFront for the deps inside a coroutine.
internal class RootInFrontObserver(private val deps: Deps) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { inFront(this.deps) }

}
