package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * 一组内容。
 */
@Serializable
data class ContentGroup(
    val kind: String,
    val size: Long = 0,
    val season: Int? = null,
    val listed: Boolean = true,
    val expected: Int = 0,
    val aired: Int? = null,
    val missing: List<Int> = emptyList(),
    val pattern: NamePattern? = null,
    val episodes: List<ContentEpisode> = emptyList(),
    val files: List<ContentFile> = emptyList(),
    val folders: List<ContentFolder> = emptyList(),
)
