/*
 * Holds one resource of a media item decoded from JSON, with snake_case keys mapped through
 * SerialName and defaults letting absent fields still decode.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and media_id lack defaults, so JSON missing either fails to decode; absent nullable
 * fields stay null, and status falls back to active.
 */
@Serializable
data class Resource(
    val id: String,
    @SerialName("media_id") val mediaId: String,
    val label: String = "",
    val episodes: List<EpisodeTag> = emptyList(),
    val quality: String = "",
    val source: String = "",
    @SerialName("video_codec") val videoCodec: String = "",
    val hdr: String = "",
    val audio: List<String> = emptyList(),
    val subtitles: List<String> = emptyList(),
    val size: Long = 0,
    @SerialName("default_name") val defaultName: String? = null,
    @SerialName("default_size") val defaultSize: Long? = null,
    val status: String = "active",
    val collection: List<MediaRef>? = null,
    @SerialName("has_multiple_media") val hasMultipleMedia: Boolean? = null,
    @SerialName("episode_counts") val episodeCounts: Map<String, Int>? = null,
    val tier: String? = null,
)
