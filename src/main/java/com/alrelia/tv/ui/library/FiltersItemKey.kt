/*
 * Turns a pair-based key selector into an index-based one by looking up items[index].
 */
package com.alrelia.tv.ui.library

private class FiltersItemKey(
    private val key: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
