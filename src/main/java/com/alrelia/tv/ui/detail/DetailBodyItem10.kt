/*
 * Shows the similar-titles section by passing the view model, the detail, the image-URL builder,
 * the open and library callbacks and the current similar list to Similar.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.catalogue.LibraryFilters
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Detail list item showing the similar titles.
 */
internal class DetailBodyItem10(
  private val vm: DetailViewModel,
  private val detail: MediaDetail,
  private val imageUrl: Function2<String, String, String>,
  private val onOpen: Function1<String, Unit>,
  private val onLibrary: Function1<LibraryFilters, Unit>,
  private val similar: State<List<Media>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
  // similar.value is read during composition, so this item recomposes whenever the similar-list
  // state changes.
  Similar(vm = vm, detail = detail, similar = similar.value, imageUrl = imageUrl, onOpen = onOpen, onLibrary = onLibrary)
  }
}
