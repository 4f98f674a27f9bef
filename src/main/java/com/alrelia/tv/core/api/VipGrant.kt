package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 会员发放记录。 */
@Serializable
data class VipGrant(
    @SerialName("order_id") val orderId: String,
    @SerialName("plan_name") val planName: String,
    val days: Int,
    @SerialName("starts_at") val startsAt: Long,
    @SerialName("ends_at") val endsAt: Long,
    val refunded: Boolean = false,
    val revoked: Boolean = false,
)
