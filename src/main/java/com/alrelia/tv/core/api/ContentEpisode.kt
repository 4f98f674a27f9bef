package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** A block of episodes numbered [from]..[to], with their files and subtitles. */
@Serializable
data class ContentEpisode(
    val from: Int,
    val to: Int,
    val files: List<ContentFile> = emptyList(),
    val subtitles: List<ContentFile> = emptyList()
)
