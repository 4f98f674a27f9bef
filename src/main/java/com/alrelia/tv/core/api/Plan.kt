package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 可开通的 VIP 套餐。可选字段缺省时为空映射 / true / null。
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val days: Int,
    val price: String,
    val currency: String,
    val channels: Map<String, String> = emptyMap(),
    val enabled: Boolean = true,
    @SerialName("limit_24h") val limit24h: Int? = null,
    @SerialName("limit_30d") val limit30d: Int? = null,
    @SerialName("contents_24h") val contents24h: Int? = null,
)
