package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// PAYMENT
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class Order(
    val id: String,
    @SerialName("plan_id") val planId: String = "",
    @SerialName("plan_name") val planName: String = "",
    val days: Int = 0,
    val price: String = "",
    val currency: String = "",
    val state: String,
    @SerialName("pay_url") val payUrl: String? = null,
    @SerialName("pay_amount") val payAmount: String? = null,
    @SerialName("pay_currency") val payCurrency: String? = null,
    val channels: Map<String, String> = emptyMap(),
    @SerialName("created_at") val createdAt: Long = 0,
)
