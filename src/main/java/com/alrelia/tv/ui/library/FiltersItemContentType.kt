/*
 * Index-to-pair adapter for content types: it reads items[index] and passes that pair to
 * contentType.
 */
package com.alrelia.tv.ui.library

private class FiltersItemContentType(
    private val contentType: (f: Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
