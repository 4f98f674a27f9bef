/*
 * Shows the credits row by passing the credits, image-URL builder and person callback to
 * CreditsRow.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alrelia.tv.core.api.Credit
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Detail list item showing the credits row.
 */
internal class DetailBodyItem2(
  private val credits: List<Credit>,
  private val imageUrl: Function2<String, String, String>,
  private val onPerson: Function1<Long, Unit>,
  private val vm: DetailViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
  // The view model's focus object is passed as focusMemory, so the row's focus memory lives in the
  // view model rather than in this item.
  CreditsRow(credits = credits, imageUrl = imageUrl, onPerson = onPerson, focusMemory = vm.focus)
  }
}
