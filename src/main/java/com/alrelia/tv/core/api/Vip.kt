/*
 * Decodes membership status from JSON.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode as inactive, with expiresAt zero.
 */
@Serializable
data class Vip(
    val active: Boolean = false,
    @SerialName("expires_at") val expiresAt: Long = 0,
)
