/*
 * Serializable pair of a role and a character, which defaults to empty.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/**
 * The character default lets decoding succeed when the character field is absent.
 */
@Serializable
data class PersonRole(
    val role: String,
    val character: String = "",
)
