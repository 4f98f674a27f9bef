/*
 * Serializable record of one app release; snake_case keys map through SerialName, and every field
 * has a default, so missing keys decode to empty or zero.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class AppRelease(
  val id: String = "", val version: String = "", @SerialName("version_code") val versionCode: Long = 0,
  val size: Long = 0, val sha256: String = "", val notes: String = "",
  @SerialName("published_at") val publishedAt: Long = 0, @SerialName("download_path") val downloadPath: String = "",
)
