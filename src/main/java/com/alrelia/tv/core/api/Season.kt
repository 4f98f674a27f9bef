/*
 * Serializable season data: only number is required; the episode_count and air_date JSON keys map
 * to camelCase properties.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val number: Int,
    val name: String = "",
    @SerialName("episode_count")
    val episodeCount: Int = 0,
    @SerialName("air_date")
    val airDate: String = "",
    val aired: Int? = null,
)
