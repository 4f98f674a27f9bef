package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * 可用媒体搜索响应：媒体列表与总数。
 */
@Serializable
data class SearchAvailable(
    val items: List<Media> = emptyList(),
    val total: Int = 0,
)
