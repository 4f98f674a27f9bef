/*
 * The problem report filed on a transfer: "open" while it is handled, then any reply.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferReport(
    val state: String = "open",
    val reply: String = "",
)
