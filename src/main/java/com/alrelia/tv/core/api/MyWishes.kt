/*
 * Serializable list of Wish entries plus an open count; both default to empty or zero when absent.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MyWishes(
    val items: List<Wish> = emptyList(),
    val open: Int = 0,
)
