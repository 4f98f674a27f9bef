package com.alrelia.tv.ui.library

/**
 * Key selector that returns null for every filter pair, whatever it holds.
 */
private object NoItemKey : (Pair<String, String>) -> Nothing? {
    override fun invoke(item: Pair<String, String>): Nothing? = null
}
