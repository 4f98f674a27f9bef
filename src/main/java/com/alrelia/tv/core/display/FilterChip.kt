package com.alrelia.tv.core.display

/** 过滤行里的一个 chip：key 为取值，count 为附带计数。 */
data class FilterChip(
    val key: String,
    val label: String,
    val count: Int,
    val selected: Boolean,
    val enabled: Boolean,
)
