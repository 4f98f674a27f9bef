/*
 * The four ways a watch-list toggle can end; being sealed, a when over it can cover every case,
 * and only Added and Failed carry data.
 */
package com.alrelia.tv.session

/**
 * The outcome of toggling an entry on or off the watch list.
 *
 * [Added.requested] says whether a request was made, and [Added.requestCount] how many have been
 * sent.
 */
sealed interface WatchToggle {
    data class Added(val requested: Boolean, val requestCount: Int) : WatchToggle
    data object Removed : WatchToggle
    data object NeedSignIn : WatchToggle
    /** The toggle failed; [message] describes why. */
    data class Failed(val message: String) : WatchToggle
}
