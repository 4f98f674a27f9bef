package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * 演员页 = person（人物信息）+ items（作品列表）。
 */
@Serializable
data class PersonPage(
    val person: Person,
    val items: List<PersonItem> = emptyList(),
)
