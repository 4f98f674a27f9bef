package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * 资源文件列表响应
 */
@Serializable
data class ResourceFiles(
    val items: List<SourceFile> = emptyList(),
    val truncated: Boolean = false,
)
