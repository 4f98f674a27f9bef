/*
 * Compose focus helpers for a TV UI. They focus an element when it appears, send D-pad up to a
 * shared requester, restore a group's last child on entry, and refocus after focus is lost.
 * LocalAutoFocus gates every appear-time request. FocusMemory records which keyed element last
 * held focus, so only that element, or a "first" fallback, claims focus again. FocusRescue is told
 * as memories and overlays come and go; lost-focus recovery waits while an overlay is open.
 */
package com.alrelia.tv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/**
 * With no provider, the default is a fresh true state, so appear-time focus is allowed.
 */
val LocalAutoFocus = compositionLocalOf<State<Boolean>> { mutableStateOf(true) }

/**
 * A constant true state that never changes, for subtrees where auto-focus must stay on.
 */
val AlwaysAutoFocus = object : State<Boolean> {
    override val value = true
}


val LocalNavUp = compositionLocalOf<FocusRequester?> { null }

val LocalFocusRescue = compositionLocalOf<FocusRescue?> { null }

@Composable
fun Modifier.initialFocus(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    val ready = remember { FocusRequester() }
    return focusOnAppear(
        ready,
        decide = { true },
    )
}

@Composable
private fun Modifier.focusOnAppear(
    ready: FocusRequester,
    decide: suspend () -> Boolean,
): Modifier {
    val active = LocalAutoFocus.current
    // Read through updated state so the effect, keyed only on ready, calls the latest decide
    // without restarting.
    val decideFresh = rememberUpdatedState(decide)
    LaunchedEffect(ready) {
        // decide runs first and may suspend; focus is requested only if it returns true and
        // auto-focus is still active.
        if (decideFresh.value() && active.value) ready.tryFocus()
    }
    return focusRequester(ready)
}


@Composable
fun Modifier.upToTab(): Modifier {
    val nav = LocalNavUp.current ?: return this
    return focusProperties {
        up = nav
    }
}

fun Modifier.moveFocusOn(key: Key, target: FocusRequester): Modifier =
    onPreviewKeyEvent {
        // Consumes the event only on KeyDown of that key when the target accepted focus; otherwise
        // the event passes on.
        it.key == key && it.type == KeyEventType.KeyDown && target.tryFocus()
    }

@Composable
fun Modifier.entersAt(first: FocusRequester): Modifier {
    val ready = remember { FocusRequester() }
    return focusRequester(ready)
        .focusProperties {
            // Saving on exit lets a later entry restore the same child.
            onExit = { ready.saveFocusedChild() }
            onEnter = {
                if (requestedFocusDirection != FocusDirection.Enter) {
                    if (!ready.restoreFocusedChild()) first.tryFocus()
                }
            }
        }
        .focusGroup()
}

@Composable
fun Modifier.entersRowAt(first: FocusRequester): Modifier =
    entersAt(first).focusRestorer()

/**
 * requestFocus throws IllegalStateException when the requester is not attached; that case reports
 * false.
 */
fun FocusRequester.tryFocus(direction: FocusDirection = FocusDirection.Enter): Boolean = try {
    requestFocus(direction)
} catch (e: IllegalStateException) {
    false
}

@Composable
fun Modifier.refocusWhenLost(refocus: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    val act by rememberUpdatedState(refocus)
    val watch = remember { LostFocus() }
    val rescue = LocalFocusRescue.current
    return onFocusChanged { s ->
        val had = watch.hasFocus
        watch.hasFocus = s.hasFocus
        // Acts only on the change from having focus to not having it, not on every event.
        if (had && !s.hasFocus) {
            // Cancels any pending check, so only the latest loss is acted on.
            watch.job?.cancel()
            watch.job = scope.launch {
                // re-check after one frame; focus may have come back in the meantime
                withFrameNanos { }
                // Runs refocus only if focus is still gone and no overlay is open.
                if (!watch.hasFocus && (rescue == null || !rescue.overlayOpen)) act()
            }
        }
    }
}

@Composable
fun Modifier.remembered(
    memory: FocusMemory,
    key: String,
    first: Boolean = false,
): Modifier {
    val ready = remember { FocusRequester() }
    val rescue = LocalFocusRescue.current
    DisposableEffect(memory, key, rescue) {
        memory.shown.add(key)
        memory.elements[key] = ready
        rescue?.enter(memory)
        onDispose {
            memory.shown.remove(key)
            // The identity check stops an older element's dispose from removing a newer
            // registration under the same key.
            if (memory.elements[key] === ready) memory.elements.remove(key)
            rescue?.leave(memory)
        }
    }
    DisposableEffect(memory, key, first) {
        if (first) memory.firsts.add(key)
        onDispose { if (first) memory.firsts.remove(key) }
    }
    return focusOnAppear(
        ready,
        decide = {

            when {
                // Example: memory.key is "b". Element "b" focuses. A first element "a" waits a
                // frame and focuses only if "b" is no longer shown.
                memory.key == key -> true
                !first -> false
                memory.key == null -> true
                else -> {
                    withFrameNanos { }
                    memory.key !in memory.shown
                }
            }
        },
    ).onFocusChanged {
        // Records the focused key so later appearances can decide against it.
        if (it.isFocused) memory.key = key
    }
}

@Composable
fun OverlayFocus(enter: () -> Boolean) {
    val rescue = LocalFocusRescue.current ?: return
    val current = rememberUpdatedState(enter)
    DisposableEffect(rescue) {
        // The same block instance goes to open and close, so close can match it.
        val block = { current.value() }
        rescue.open(block)
        onDispose { rescue.close(block) }
    }
}

@Composable
fun OverlayFocus(target: FocusRequester) {
    OverlayFocus { target.tryFocus() }
}
