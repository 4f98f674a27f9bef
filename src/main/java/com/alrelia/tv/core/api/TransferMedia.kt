/*
 * The media a transfer, report or wish points at: id, title and poster path.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferMedia(
    val id: String,
    val title: String = "",
    @SerialName("poster_path") val posterPath: String = "",
)
