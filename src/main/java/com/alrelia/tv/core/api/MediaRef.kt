/*
 * Serializable reference to a media item by id, title and kind, all required.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaRef(
    val id: String,
    val title: String,
    val kind: String,
)
