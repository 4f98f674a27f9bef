package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One report row, with its state and any reply.  [media] is null when the
 * row carries no media.
 */
@Serializable
data class MyReport(
    val kind: String,
    val id: String,
    val media: TransferMedia? = null,
    val reason: String = "",
    val note: String = "",
    val state: String = "open",
    val reply: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
)
