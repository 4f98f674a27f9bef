/*
 * Serializable file record; fields missing from the input take their default values.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ContentFile(
    val name: String,
    val size: Long = 0,
    val odd: Boolean = false,
    val lang: String = "",
    val dir: String = ""
)
