package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The person heading a person page. */
@Serializable
data class Person(
    val id: Long,
    val name: String,
    @SerialName("original_name") val originalName: String = "",
    @SerialName("profile_path") val profilePath: String = "",
)
