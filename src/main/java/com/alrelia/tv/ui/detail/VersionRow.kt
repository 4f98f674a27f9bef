package com.alrelia.tv.ui.detail

import com.alrelia.tv.core.api.Resource

/**
 * 版本行 —— 一个资源及其覆盖范围、标签、大小、是否为合集包和所属分组。
 */
data class VersionRow(
    val resource: Resource,
    val coverage: String,
    val tags: List<String>,
    val size: String,
    val pack: Boolean,
    val group: String = "",
)
