/*
 * Holds one file or directory entry decoded from snake_case JSON keys.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; other missing keys take the defaults shown.
 */
@Serializable
data class SourceFile(
    val id: String,
    @SerialName("parent_id")
    val parentId: String = "",
    val name: String,
    @SerialName("is_dir")
    val isDir: Boolean = false,
    val size: Long = 0,
    @SerialName("media_id")
    val mediaId: String? = null,
    val season: Int? = null,
    @SerialName("episode_from")
    val episodeFrom: Int? = null,
    @SerialName("episode_to")
    val episodeTo: Int? = null,
)
