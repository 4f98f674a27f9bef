package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** Блок эпизодов с номерами [from]..[to], их файлами и субтитрами. */
@Serializable
data class ContentEpisode(
    val from: Int,
    val to: Int,
    val files: List<ContentFile> = emptyList(),
    val subtitles: List<ContentFile> = emptyList()
)
