package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 电视登录开始的响应：设备码、用户码和二维码。 */
@Serializable
data class TvLogin(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    /** 二维码内容 URL。 */
    val qr: String = "",
    @SerialName("expires_in") val expiresIn: Int = 600,
    val interval: Int = 5,
)
