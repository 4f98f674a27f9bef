/*
 * Lazy-list item with the in-progress message shown while wishes are read.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alrelia.tv.ui.components.Message

@Composable
public fun LazyItemScope.WishesLoadingLambda(): Unit {
  Message("正在读取求片…")
}
