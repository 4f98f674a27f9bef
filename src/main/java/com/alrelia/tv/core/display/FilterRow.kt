package com.alrelia.tv.core.display

/** 一行过滤维度。 */
data class FilterRow(
    val field: String,
    val name: String,
    val chips: List<FilterChip>,
)
