/*
 * Builds lazy-list item content that shows one fixed message saying this season has no versions
 * yet, laid out with the given modifier.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alrelia.tv.ui.components.Message

internal fun DetailVersionMessage(side: Modifier): @Composable LazyItemScope.() -> Unit = {
    Message("这一季暂时没有版本", side)
}
