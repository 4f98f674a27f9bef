/*
 * Renders the 我的求片 header as a lazy-list item, styled with the theme's section text style.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.ui.theme.TvText

@Composable
public fun LazyItemScope.WishesSectionLambda(): Unit {
  Text(
    text = "我的求片",
    style = TvText.section,
  )
}
