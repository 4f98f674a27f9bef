/*
 * Serializable account profile; avatar defaults to empty when absent.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.Serializable

@Serializable
data class Profile(val id: String, val name: String, val avatar: String = "")
