/*
 * Serializable quality, source and HDR strings for a version, each defaulting to empty when
 * absent.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class VersionFacts(
  val quality: String = "",
  val source: String = "",
  val hdr: String = "",
)
