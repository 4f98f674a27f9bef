/*
 * Renders the wishes page title as a lazy-list item, using the theme's page-title text style.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.ui.theme.TvText

@Composable
public fun LazyItemScope.WishesTitleLambda(): Unit {
  Text(
    text = "求片",
    style = TvText.pageTitle,
  )
}
