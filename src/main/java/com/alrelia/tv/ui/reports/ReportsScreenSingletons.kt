/*
 * Holds three fixed list-item lambdas for the reports list: the page title, a loading message and
 * an empty-state hint, each run inside a LazyItemScope.
 */
package com.alrelia.tv.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.theme.TvText

/**
 * None of these lambdas captures any state, so each val is created once and the same instance is
 * reused wherever the list places it.
 */
internal object `ComposableSingletons$ReportsScreenKt` {
    // lambda-1
    val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Text("我的反馈", style = TvText.pageTitle)
    }

    // lambda-2
    val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Message("正在读取反馈…")
    }

    // lambda-3
    val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Message("还没有反馈过，在影片详情页可以反馈资源问题")
    }
}
