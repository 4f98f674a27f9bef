/*
 * Draws the tile at the end of the similar-titles row, which passes LibraryFilters to onLibrary
 * when clicked. The tile records its focus in model.focus under "similar-more", the same key it
 * uses as its test tag. It is sized to SimilarPosterWidth with a 2:3 aspect, so its height is 1.5
 * times its width.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.remembered

/** 類似作品の行末に置く「もっと見る」タイル。押すとライブラリへ移る。 */
internal class SimilarMoreItem(
    private val onLibrary: (LibraryFilters) -> Unit,
    private val filters: LibraryFilters,
    private val model: DetailViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // filters is fixed when the object is built, so a click always passes that same
        // LibraryFilters value. It does not read the filters again at click time.
        FocusTile(
            onClick = { onLibrary(filters) },
            modifier = Modifier
                .testTag("similar-more")
                .remembered(model.focus, "similar-more")
                .width(SimilarPosterWidth)
                .aspectRatio(0.6666667f),
            shape = RoundedCornerShape(8.dp),
        ) {
            Text("更多")
        }
    }
}
