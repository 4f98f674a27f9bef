/*
 * Serializable update record; only its timestamp must be present when decoding.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class WatchUpdate(
    val at: Long,
    val first: Boolean = false,
    val version: VersionFacts = VersionFacts(),
)
