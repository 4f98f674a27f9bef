/*
 * Carries rolling 24-hour and 30-day redemption counters, mapped from snake_case JSON keys by
 * kotlinx.serialization.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as null limits and zero counts.
 */
@Serializable
data class Redemption(
    @SerialName("limit_24h") val limit24h: Int? = null,
    @SerialName("used_24h") val used24h: Int = 0,
    @SerialName("resumes_24h") val resumes24h: Long = 0,
    @SerialName("limit_30d") val limit30d: Int? = null,
    @SerialName("used_30d") val used30d: Int = 0,
    @SerialName("resumes_30d") val resumes30d: Long = 0,
)
