package com.alrelia.tv.core.display

/**
 * 线路面板中单个版本的各显示行。
 */
data class VersionLines(
    val defaultName: String,
    val quality: String,
    val source: String,
    val highlights: String,
    val languages: String,
    val scope: String,
    val size: String,
    val defaultSize: String,
    val label: String,
)
