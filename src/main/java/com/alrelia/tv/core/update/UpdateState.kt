/*
 * Result of comparing the running build with release data, produced by updateState.
 */
package com.alrelia.tv.core.update

import com.alrelia.tv.core.api.AppRelease

/** What the running app should present for a release. */
sealed interface UpdateState {
    /**
     * No newer release exists, or the running version is unknown.
     */
    data object None : UpdateState
    /** Current build is below the release floor: the gate is mandatory. */
    data class Forced(val release: AppRelease) : UpdateState

    /** Newer build is available; [prompt] is false when the user skipped this version. */
    data class Optional(val release: AppRelease, val prompt: Boolean) : UpdateState
}
