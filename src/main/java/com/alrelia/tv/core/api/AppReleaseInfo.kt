/*
 * Pairs the latest release, null when absent, with a minimum version code that defaults to zero.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class AppReleaseInfo(
  val latest: AppRelease? = null, @SerialName("min_version_code") val minVersionCode: Long = 0,
)
