/*
 * Serializable detail record wrapping one media item; every other field defaults to empty, so
 * decoding tolerates their absence.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaDetail(
    val media: Media,
    val aliases: List<String> = emptyList(),
    val seasons: List<Season> = emptyList(),
    val resources: List<Resource> = emptyList(),
    val attribution: String = "",
    val credits: List<Credit> = emptyList(),
)
