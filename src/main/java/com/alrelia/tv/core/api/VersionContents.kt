/*
 * Holds a version's contents decoded with kotlinx.serialization; every property has a default, so
 * JSON lacking a field still decodes, yielding empty or zero values.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionContents(
  val name: String = "",
  val truncated: Boolean = false,
  @SerialName("episode_counts") val episodeCounts: Map<String, Int> = emptyMap(),
  val kind: String = "",
  val videos: Int = 0,
  val size: Long = 0,
  val groups: List<ContentGroup> = emptyList(),
  val views: ContentViews = ContentViews(),
)
