package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A person returned by a search. */
@Serializable
data class SearchPerson(
    val id: Long,
    val name: String,
    @SerialName("original_name") val originalName: String = "",
    @SerialName("profile_path") val profilePath: String = "",
    val count: Int = 0,
)
