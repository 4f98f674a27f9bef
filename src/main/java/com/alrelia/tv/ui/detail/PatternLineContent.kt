/*
 * Renders one lazy-list row showing a naming pattern, with the episode number drawn as inline
 * content between the pattern's prefix and suffix.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.NamePattern

/**
 * The pattern row: "文件名　" and the prefix, the episode number as inline content, then the
 * suffix.
 */
class PatternLineContent(
    private val pattern: NamePattern,
) {
    /**
     * The scope parameter is not read; the row fills the list width by its own modifier.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val text =
            androidx.compose.ui.text.buildAnnotatedString {
                // The ideographic space separates the label from the prefix.
                append("文件名\u3000${pattern.prefix}")
                // The id ties this slot to the EpisodeNumber inline content passed to Text below.
                appendInlineContent("episode-number", "集号")
                append(pattern.suffix)
            }
        // Padding before the background leaves a 6dp gap under each row; padding after it insets
        // the text inside the tinted shape.
        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp)
                    .background(Color(0x0AFFFFFF), RowShape)
                    .padding(
                        horizontal = 10.dp,
                        vertical = 8.dp,
                    ).testTag("contents-pattern"),
            style = PatternLine,
            inlineContent = EpisodeNumber,
        )
    }
}
