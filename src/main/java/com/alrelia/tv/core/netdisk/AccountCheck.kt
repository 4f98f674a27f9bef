/*
 * Outcome of a netdisk account check: no account, valid, or unverified or expired with a message.
 */
package com.alrelia.tv.core.netdisk

sealed interface AccountCheck {
    data object None : AccountCheck
    data class Unverified(val profile: Profile, val message: String) : AccountCheck
    data class Valid(val profile: Profile) : AccountCheck
    data class Expired(val profile: Profile, val message: String) : AccountCheck
}
