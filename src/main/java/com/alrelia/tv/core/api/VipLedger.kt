package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// VIP 状态及授权、兑换信息。
@Serializable
data class VipLedger(
    val active: Boolean = false,
    @SerialName("expires_at") val expiresAt: Long = 0,
    val grants: List<VipGrant> = emptyList(),
    val redemption: Redemption? = null,
)
