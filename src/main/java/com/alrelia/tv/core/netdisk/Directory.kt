package com.alrelia.tv.core.netdisk

/** 网盘中的一个目录。 */
data class Directory(val id: String, val name: String)
