package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** 激活结果：激活记录与会员信息。 */
@Serializable
data class CodeActivationResult(
    val activation: CodeActivation,
    val vip: Vip = Vip(),
)
