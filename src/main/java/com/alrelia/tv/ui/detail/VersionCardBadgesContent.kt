/*
 * Fills the version card's badge row from VersionLines. Quality is always shown, while source,
 * highlights and languages appear only when non-empty, followed by the recommendation and status
 * badges.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.display.VersionLines

internal class VersionCardBadgesContent(private val lines: VersionLines, private val recommended: Boolean, private val resource: Resource) : Function3<FlowRowScope, Composer, Int, Unit> {
  override fun invoke(
    scope: FlowRowScope,
    composer: Composer,
    changed: Int,
  ) {
    VersionBadge(lines.quality, BadgeTone.Blue);
    // An empty string means that line has no badge.
    if (lines.source.length > 0) {
      VersionBadge(lines.source, BadgeTone.Amber);
    }
    if (lines.highlights.length > 0) {
      VersionBadge(lines.highlights, BadgeTone.Violet);
    }
    if (lines.languages.length > 0) {
      VersionBadge(lines.languages, BadgeTone.Neutral);
    }
    // Both trailing badges are green, and the status badge needs status to equal "active" exactly.
    if (recommended) {
      VersionBadge("推荐", BadgeTone.Green);
    }
    if (resource.status == "active") {
      VersionBadge("可用", BadgeTone.Green);
    }
  }
}
