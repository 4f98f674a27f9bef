/*
 * Lazy-list item with the message for a user who has no wishes yet.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alrelia.tv.ui.components.Message

@Composable
public fun LazyItemScope.WishesEmptyLambda(): Unit {
  Message("还没有求过片")
}
