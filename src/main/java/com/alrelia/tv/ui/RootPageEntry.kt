/*
 * Wraps PageContent for the top stack entry in a SaveableStateProvider keyed by top.key, so saved
 * state follows the entry rather than its page type.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder

// Saves and restores the state of the top stack entry's page.
@Composable
internal fun RootPageEntry(
    holder: SaveableStateHolder,
    top: Entry,
    deps: Deps,
    animations: Boolean,
    links: Nav,
) {
    holder.SaveableStateProvider(key = top.key) { PageContent(page = top.page, deps = deps, animations = animations, links = links) }
}
