package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 激活记录。 */
@Serializable
data class CodeActivation(
    @SerialName("plan_name") val planName: String,
    val days: Int,
    @SerialName("starts_at") val startsAt: Long,
    @SerialName("ends_at") val endsAt: Long,
    val repeat: Boolean = false,
)
