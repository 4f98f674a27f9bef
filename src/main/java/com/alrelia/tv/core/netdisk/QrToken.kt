package com.alrelia.tv.core.netdisk

import kotlinx.serialization.Serializable

/** 扫码凭证。 */
@Serializable
public data class QrToken(
    val uid: String,
    val qrcode: String,
    val time: Long,
    val sign: String,
)
