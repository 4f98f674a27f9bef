/*
 * The token pair the platform issues on sign-in and refresh, with the user it belongs to when the
 * reply carries one. toString prints neither token.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Tokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Int = 0,
    val user: User? = null,
) {
    /** 不输出令牌。 */
    override fun toString(): String = "Tokens(expiresIn=$expiresIn)"
}
