/*
 * Serializable pair of prefix and suffix strings; neither has a default, so both are required when
 * decoding.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class NamePattern(
    val prefix: String,
    val suffix: String,
)
