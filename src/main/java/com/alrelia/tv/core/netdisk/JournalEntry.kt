package com.alrelia.tv.core.netdisk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 带过期时间的转存结果记录。 */
@Serializable
data class JournalEntry(
    @SerialName("expires_at") val expiresAt: Long,
    val result: TransferResult,
    val reported: Boolean = false,
)
