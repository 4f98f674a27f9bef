/*
 * Draws one poster in the similar-titles row. It builds the image URL from the item's posterPath
 * at size "w342", opens the item on click, and records focus in model.focus under "similar-<id>".
 * Only the poster at index 0 is attached to entry, so requesting entry moves focus to the first
 * poster.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.ui.components.Poster
import com.alrelia.tv.ui.components.remembered

/** 類似作品の 1 枚。先頭のポスターが行への入口のフォーカス先になる。 */
private class SimilarItem(
    private val items: List<Media>,
    private val imageUrl: (String?, String) -> String,
    private val onOpen: (Media) -> Unit,
    private val entry: FocusRequester,
    private val model: DetailViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // If two items share an id, they also share a test tag and a remembered focus key.
        val item = items[index]
        // SimilarPosterWidth is passed by position after named arguments. Kotlin accepts this only
        // because it sits in its own parameter's position.
        Poster(
            media = item,
            imageUrl = imageUrl(item.posterPath, "w342"),
            onClick = { onOpen(item) },
            SimilarPosterWidth,
            modifier = Modifier
                .testTag("similar-${item.id}")
                .then(if (index == 0) Modifier.focusRequester(entry) else Modifier)
                .remembered(model.focus, "similar-${item.id}"),
        )
    }
}
