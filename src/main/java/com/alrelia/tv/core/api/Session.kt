/*
 * Serializable session state: only user is required, while vip, the update count and the Long
 * reply fields fall back to defaults when their keys are absent.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val user: User,
    val vip: Vip = Vip(),
    @SerialName("watchlist_updates")
    val watchlistUpdates: Int = 0,
    @SerialName("report_reply_at")
    val reportReplyAt: Long = 0,
    @SerialName("wish_reply_at")
    val wishReplyAt: Long = 0,
)
