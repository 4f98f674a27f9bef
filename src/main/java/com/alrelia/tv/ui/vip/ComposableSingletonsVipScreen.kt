/*
 * Supplies three fixed composable lambdas for lazy list items, each drawing one label: an
 * empty-plans notice in the meta text style and two section headings in the section style.
 */
package com.alrelia.tv.ui.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.ui.theme.TvText

internal object ComposableSingletonsVipScreen {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Text("暂无赞助方案", style = TvText.meta)
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Text("待确认订单", style = TvText.section)
    }

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Text("赞助时段", style = TvText.section)
    }
}
