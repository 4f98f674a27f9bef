package com.alrelia.tv.core.netdisk

/** 一次扫码轮询的结果。 */
data class QrPoll(val status: Int, val message: String, val account: Profile? = null)
