/*
 * Holds three fixed composable items for the records list: the page title, a loading message and
 * an empty-list message.
 */
package com.alrelia.tv.ui.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.theme.TvText

internal object `ComposableSingletons$RecordsScreenKt` {
    /**
     * Because these are vals of an object, each lambda is created once and reused wherever the
     * list needs it.
     */
    val `lambda-1`: @Composable LazyItemScope.() -> Unit =
        { Text(text = "转存记录", style = TvText.pageTitle) }
    val `lambda-2`: @Composable LazyItemScope.() -> Unit =
        { Message(text = "正在读取转存记录…") }
    val `lambda-3`: @Composable LazyItemScope.() -> Unit =
        { Message(text = "还没有转存记录") }
}
