/*
 * Serializable view usage: the count used defaults to zero, and an absent limit decodes as null.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ContentViews(val used: Int = 0, val limit: Int? = null)
