/*
 * Holds a folder name with a listed flag, for kotlinx serialization.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * Decoding input without listed yields false.
 */
@Serializable
data class ContentFolder(
    val name: String,
    val listed: Boolean = false,
)
