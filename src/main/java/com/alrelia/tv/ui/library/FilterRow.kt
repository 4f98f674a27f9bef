package com.alrelia.tv.ui.library

/**
 * 一行筛选：key 为筛选维度，title 为显示名称，options 为该维度的可选项。
 */
data class FilterRow(
    val key: String,
    val title: String,
    val options: List<Pair<String, String>>,
)
