/*
 * Serializable wish; only id is required, and other fields default to empty text, state "open", no
 * media and zero for both snake_case timestamps.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Wish(
    val id: String,
    val title: String = "",
    val note: String = "",
    val state: String = "open",
    val reply: String = "",
    val media: TransferMedia? = null,
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
)
