/*
 * Serializable result holding added and requested flags plus a request count, each given a default
 * when missing from the input.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchAdded(
    val added: Boolean = true,
    val requested: Boolean = false,
    @SerialName("request_count") val requestCount: Int = 0,
)
