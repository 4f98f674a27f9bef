/*
 * Holds one media item decoded from JSON with kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties through SerialName.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id, kind and title, and every other key may be absent and fall back to its
 * default; rating stays a string defaulting to "0".
 */
@Serializable
data class Media(
    val id: String,
    val kind: String,
    @SerialName("tmdb_id") val tmdbId: Long = 0,
    val title: String,
    @SerialName("original_title") val originalTitle: String = "",
    @SerialName("release_date") val releaseDate: String = "",
    val overview: String = "",
    @SerialName("poster_path") val posterPath: String = "",
    @SerialName("backdrop_path") val backdropPath: String = "",
    val genres: List<Int> = emptyList(),
    val rating: String = "0",
    @SerialName("resource_count") val resourceCount: Int = 0,
    val badge: String = "",
    val runtime: Int = 0,
    val regions: List<String> = emptyList(),
    val tint: String = "",
    @SerialName("request_count") val requestCount: Int = 0,
)
