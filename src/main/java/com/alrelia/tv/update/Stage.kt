/*
 * A closed set of update states; only Downloading, Permission and Failed carry data.
 */
package com.alrelia.tv.update

/** Where an update stands. */
sealed interface Stage {
    /** Nothing in flight. */
    data object Idle : Stage

    /**
     * Bytes received so far and expected in total, the same pair the download progress callback
     * reports.
     */
    data class Downloading(val received: Long, val total: Long) : Stage

    data object Verifying : Stage

    data object Installing : Stage

    /** Installing needs a permission first; [settingsMissing] when there is no screen to grant it. */
    data class Permission(val settingsMissing: Boolean) : Stage

    /** [message] is display-ready. */
    data class Failed(val message: String) : Stage
}
