/*
 * The right pane is in exactly one of these states for the selected version's files. Only Ready
 * carries contents, while Limit and Failed carry a message to show.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.VersionContents

/** What the right pane shows for the selected version's files. */
sealed interface FilesState {
    data object Loading : FilesState
    data class Ready(val contents: VersionContents) : FilesState

    data object SignIn : FilesState

    data object Sponsor : FilesState

    data object Gone : FilesState

    data class Limit(val message: String) : FilesState

    data class Failed(val message: String) : FilesState
}
