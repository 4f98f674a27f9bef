package com.alrelia.tv.core.netdisk

/** 目录路径中的一级：目录 id 与名称。 */
data class Crumb(val id: String, val name: String)
