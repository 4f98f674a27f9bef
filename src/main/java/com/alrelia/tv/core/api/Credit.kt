/*
 * Serializable credit entry that maps snake_case JSON keys onto properties; personId, name and
 * role are required, while other text fields default to empty strings.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Credit(
    @SerialName("person_id") val personId: Long,
    val name: String,
    @SerialName("original_name") val originalName: String = "",
    @SerialName("profile_path") val profilePath: String = "",
    val role: String,
    val character: String = "",
)
