/*
 * Pairs a profile with its cookie for serialization; the cookie is module-internal.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.Serializable

/** 网盘登录凭据；toString 只带 profile id，不输出 cookie。 */
@Serializable
class Credentials(
    val profile: Profile,
    internal val cookie: String,
) {
    override fun toString() = "Credentials(${profile.id})"
}
