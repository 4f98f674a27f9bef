package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * 「首页推荐层」契约。
 */
@Serializable
data class HomeShelf(
    /** 唯一键 */
    val key: String,
    /** 展示标题 */
    val title: String,
    /** 渲染样式，默认 `row` */
    val style: String = "row",
    /** 查询参数 */
    val query: Map<String, String> = emptyMap(),
    /** 片单条目 */
    val items: List<Media> = emptyList(),
)
