/*
 * Serializable record of a watched media entry, read from the "added_at" key; missing fields
 * default to zero or null.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchItem(
    val media: Media,
    @SerialName("added_at") val addedAt: Long = 0,
    val versions: Int = 0,
    val update: WatchUpdate? = null,
)
