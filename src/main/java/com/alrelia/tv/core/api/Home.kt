package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 首页数据:hero 推荐与陈列分区;display_mode 缺省为 "files" */
@Serializable
data class Home(
    val hero: List<Media> = emptyList(),
    val shelves: List<HomeShelf> = emptyList(),
    @SerialName("display_mode") val displayMode: String = "files"
)
