package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** 演员作品条目：影片卡 + 在该片中的角色列表 */
@Serializable
data class PersonItem(
    val media: Media,
    val roles: List<PersonRole> = emptyList(),
)
