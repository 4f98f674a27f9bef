/*
 * One page of a list reply: the items on it and the total across all pages.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class Page<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
)
