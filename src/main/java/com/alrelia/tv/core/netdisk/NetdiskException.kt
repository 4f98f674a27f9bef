package com.alrelia.tv.core.netdisk

/** 网盘操作失败，可附带失败分类。 */
class NetdiskException(message: String, val kind: FailureKind? = null) : Exception(message)
