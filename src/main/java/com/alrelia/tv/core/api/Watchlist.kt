/*
 * Serializable watchlist; absent fields default to no items and display mode "files".
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Watchlist(
    val items: List<WatchItem> = emptyList(),
    @SerialName("display_mode") val displayMode: String = "files",
)
