/*
 * Holds a TV login poll reply; tokens() returns Tokens only when state is "approved" and both
 * token strings are present, otherwise null, and toString prints only state.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 电视登录轮询的响应；state 为 approved 时带令牌。 */
@Serializable
data class TvPoll(
    val state: String,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Int = 0,
    val user: User? = null,
) {
    /** 批准态才有令牌；否则 null。 */
    fun tokens(): Tokens? =
        if (state == "approved" && accessToken != null && refreshToken != null) {
            // If the reply omits expires_in, expiresIn stays 0 and that 0 is passed on here.
            Tokens(accessToken, refreshToken, expiresIn, user)
        } else null

    /** 只输出 state，不带令牌。 */
    override fun toString(): String = "TvPoll(state=$state)"
}
