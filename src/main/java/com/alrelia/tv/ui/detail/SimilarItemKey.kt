/*
 * Adapts a key function that takes an index and a Media to the index-only key slot by looking the
 * Media up in items.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.Media

/** 類似作品 `itemsIndexed` の key スロット。中身は `key(index, items[index])`。 */
private class SimilarItemKey(
    private val key: (Int, Media) -> Any,
    private val items: List<Media>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
