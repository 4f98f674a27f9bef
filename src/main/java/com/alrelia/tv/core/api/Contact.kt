package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

/** 联系方式。 */
@Serializable
data class Contact(
    val email: String = "",
    val telegram: String = "",
)
