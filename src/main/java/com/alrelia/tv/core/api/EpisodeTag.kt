package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 季/集元数据。
 * JSON 字段为 snake_case,用 @SerialName 显式映射到 camelCase 属性。
 */
@Serializable
data class EpisodeTag(
    val season: Int? = null,
    @SerialName("episode_from") val episodeFrom: Int? = null,
    @SerialName("episode_to") val episodeTo: Int? = null,
    @SerialName("is_dir") val isDir: Boolean = false,
    @SerialName("media_id") val mediaId: String? = null
)
