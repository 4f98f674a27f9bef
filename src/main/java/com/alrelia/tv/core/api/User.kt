/*
 * Serializable signed-in user; id is the ownership key for per-user state.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val email: String = "",
)
