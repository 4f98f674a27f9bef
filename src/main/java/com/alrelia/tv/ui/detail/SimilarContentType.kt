/*
 * Returns a null content type for every similar-title slot, so all of them share one type.
 */
package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.Media

/** 類似作品 `itemsIndexed` の contentType スロット。常に null を返す。 */
private class SimilarContentType(
    private val items: List<Media>,
) : (Int) -> Any? {
    /**
     * items is still indexed, so an out-of-range index throws before null is returned.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
