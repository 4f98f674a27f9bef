/*
 * Composables for a TV detail screen's list of resource versions: a tone-coloured pill badge, a
 * focusable version card, a matching tile that opens the full file list, a quality square, a
 * headline row and a horizontal strip of titles bundled in one resource. Text comes from
 * VersionLines and Resource; an optional VersionContentsSummary overrides the card's name and
 * size. Each focusable tile gets a key from the resource id, used both as its test tag and as its
 * FocusMemory entry. The `focused` flag that FocusTile passes to its content sets the background,
 * border and button colours.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.MediaRef
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.display.VersionContentsSummary
import com.alrelia.tv.core.display.VersionLines
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.FocusTileScope
import com.alrelia.tv.ui.components.GoldLabel
import com.alrelia.tv.ui.components.entersRowAt
import com.alrelia.tv.ui.components.moveFocusOn
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import kotlin.math.min

/**
 * Shared by VersionCard and FilesKey, so the two tiles have the same outline shape.
 */
private val CardShape = RoundedCornerShape(TvSpace.radius)

/**
 * 药丸形徽章：按色调取底色与字色。
 */
@Composable
internal fun VersionBadge(text: String, tone: BadgeTone) {
    // Each tone gives a (background, text colour) pair. `when` is used as an expression here, so
    // adding a BadgeTone value won't compile until it gets a branch.
    val (fill, fg) = when (tone) {
        BadgeTone.Violet -> Color(0xFFE9E2FF) to Color(0xFF6D4CC2)
        BadgeTone.Blue -> Color(0xFFE2EDFF) to Color(0xFF386EA9)
        BadgeTone.Amber -> Color(0xFFFFF0CF) to Color(0xFFA16B12)
        BadgeTone.Green -> Color(0xFFE1F3E7) to Color(0xFF397B52)
        BadgeTone.Neutral -> TvColor.ghost to TvColor.ink70
    }
    Text(
        text,
        modifier = Modifier
            .background(fill, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        maxLines = 1,
        style = TvText.badge.copy(color = fg),
    )
}


@Composable
private fun DashedDivider() {
    // 1dp 高画布内画水平虚线。
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        // Each dash and the gap after it take 10dp together. On a 25px-wide canvas at density 1,
        // segments run 0–6, 10–16 and 20–25. The last one is cut short by the min on the end
        // point.
        val dash = 6.dp.toPx()
        val gap = 4.dp.toPx()
        var x = 0f
        // The step dash + gap is always positive, so the loop ends once x passes the width.
        while (x < size.width) {
            drawLine(
                color = TvColor.line,
                start = Offset(x, 0f),
                end = Offset(min(x + dash, size.width), 0f),
                strokeWidth = 1.dp.toPx(),
            )
            x += dash + gap
        }
    }
}

/**
 * 单个版本卡。
 */
@Composable
fun VersionCard(
    lines: VersionLines,
    resource: Resource,
    recommended: Boolean,
    onClick: () -> Unit,
    memory: FocusMemory,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    summary: VersionContentsSummary? = null,
) {
    // The key must be unique per card. It serves as the test tag and the FocusMemory key, so two
    // cards with the same resource id would share one remembered focus slot.
    val key = "version-${resource.id}"
    // The summary's name wins whenever the summary and its name are non-null. Otherwise
    // defaultName is used, or label if defaultName is empty. For example, no summary, defaultName
    // "" and label "Remux" give "Remux".
    val displayName = summary?.name ?: lines.defaultName.ifEmpty { lines.label }
    // Same precedence as the name, but without a label fallback, so the size can end up empty and
    // is then hidden below.
    val displaySize = summary?.size ?: lines.defaultSize
    // The 1.02 focus scale slightly enlarges the focused card. `selected` goes to `remembered`
    // along with the memory key.
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().testTag(key).remembered(memory, key, selected),
        shape = CardShape,
        focusedScale = 1.02f,
    ) { focused ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (focused) TvColor.raised else TvColor.card, tileShape)
                .then(
                    if (recommended && !focused) {
                        // The gold outline marks a recommended card only while it is unfocused.
                        // When focused, the raised background alone sets it apart.
                        Modifier.border(1.dp, TvColor.gold, CardShape)
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An empty name adds no child, so spacedBy leaves no blank gap above the tags.
            if (displayName.isNotEmpty()) {
                Text(
                    displayName,
                    modifier = Modifier.fillMaxWidth().testTag("version-name-${resource.id}"),
                    style = TvText.body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                VersionCardTags(lines, recommended, resource)
            }
            DashedDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (displaySize.isNotEmpty()) {
                    Text(displaySize, style = TvText.meta, maxLines = 1, modifier = Modifier.alignByBaseline())
                }
                // The dot appears only when both size and scope are non-empty. Size "4GB" with an
                // empty scope shows just "4GB".
                if (displaySize.isNotEmpty() && lines.scope.isNotEmpty()) {
                    Text("·", style = TvText.meta, modifier = Modifier.alignByBaseline())
                }
                if (lines.scope.isNotEmpty()) {
                    Text(lines.scope, style = TvText.meta, maxLines = 1, modifier = Modifier.alignByBaseline())
                }
                // The weighted spacer takes all leftover width, pushing the 转存 label to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // This label has no click handler of its own. Pressing anywhere on the tile runs
                // the card's onClick, and the label only changes colour with focus.
                Text(
                    "转存",
                    style = TvText.meta.copy(
                        color = if (focused) TvColor.onFocus else TvColor.ink,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    modifier = Modifier
                        .background(
                            if (focused) {
                                TvColor.focus
                            } else {
                                TvColor.ghost
                            },
                            RoundedCornerShape(TvSpace.button),
                        )
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** 与版本卡同壳的磁贴。 */
@Composable
fun FilesKey(resourceId: String, onClick: () -> Unit, memory: FocusMemory, modifier: Modifier = Modifier) {
    // The "files-" prefix keeps this tile's tag and memory key separate from the "version-" keys
    // of cards for the same resource.
    val key = "files-$resourceId"
    // A focus scale of 1.0 keeps this tile its normal size when focused, unlike the 1.02 version
    // card.
    FocusTile(
        onClick = onClick,
        modifier = modifier.testTag(key).remembered(memory, key),
        shape = CardShape,
        focusedScale = 1.0f,
        border = false,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("查看全部文件", style = TvText.body)
            Icon(Icons.Default.ChevronRight, null, tint = TvColor.ink50, modifier = Modifier.size(20.dp))
        }
    }
}

/** 清晰度 + 来源的方形块，居中排列。 */
@Composable
fun QualitySquare(
    lines: VersionLines,
    size: Dp,
) {
    // The height is fixed at 56dp and the width comes from the caller, so a long quality or source
    // string is clipped to one line.
    Column(
        modifier = Modifier
            .size(size, 56.dp)
            .background(TvColor.goldSoft, RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The quality line is always composed, even when empty. The source line is skipped when
        // empty, and Arrangement.Center then centres the single line.
        Text(
            lines.quality,
            maxLines = 1,
            style = TvText.section.copy(color = TvColor.goldBright, textAlign = TextAlign.Center),
        )
        if (lines.source.isNotEmpty()) {
            Text(
                lines.source,
                maxLines = 1,
                style = TvText.badge.copy(color = TvColor.ink70),
            )
        }
    }
}

@Composable
fun VersionHeadline(lines: VersionLines, recommended: Boolean, withLabel: Boolean = true) {
    // With highlights "4K HDR" and label "Remux", the head is "4K HDR · Remux", or just "4K HDR"
    // when withLabel is false. Empty parts are dropped before joining, so no stray separators
    // appear.
    val segs = listOf(lines.highlights, if (withLabel) lines.label else "").filter { it.isNotEmpty() }
    val head = segs.joinToString(" · ")
    // With no text and no recommendation, nothing is emitted at all, not even an empty Row.
    if (head.isEmpty() && !recommended) return
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (head.isNotEmpty()) {
            // 过长时省略，给「推荐」留出位置。
            Text(
                head,
                style = TvText.section,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (recommended) GoldLabel("推荐")
    }
}

/**
 * 「同时包含：」标题行，横向列出资源里的各个片目。
 */
@Composable
fun PackTitles(
    resource: Resource,
    titles: List<MediaRef>,
    onOpen: (String) -> Unit,
    memory: FocusMemory,
    entry: FocusRequester,
    modifier: Modifier = Modifier,
    exitRequester: FocusRequester? = null,
    exitRequested: () -> Boolean = { false },
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("同时包含：", style = TvText.meta, modifier = Modifier.padding(start = 16.dp))
        // The same entry requester goes to the row modifier and to every item, tying how focus
        // enters the row to the individual titles.
        LazyRow(
            modifier = Modifier.entersRowAt(entry),
            contentPadding = PaddingValues(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Items are keyed by MediaRef id. LazyRow rejects duplicate keys, so titles must have
            // distinct ids.
            itemsIndexed(titles, key = { _, t -> t.id }) { idx, t ->
                PackTitleItem(idx, t, resource, onOpen, entry, memory, exitRequester, exitRequested)
            }
        }
    }
}

/*
 * Fills the version card's badge row from VersionLines. Quality is always shown, while source,
 * highlights and languages appear only when non-empty, followed by the recommendation and status
 * badges.
 */
@Composable
private fun FlowRowScope.VersionCardTags(lines: VersionLines, recommended: Boolean, resource: Resource) {
    VersionBadge(lines.quality, BadgeTone.Blue)
    // An empty string means that line has no badge.
    if (lines.source.length > 0) {
      VersionBadge(lines.source, BadgeTone.Amber)
    }
    if (lines.highlights.length > 0) {
      VersionBadge(lines.highlights, BadgeTone.Violet)
    }
    if (lines.languages.length > 0) {
      VersionBadge(lines.languages, BadgeTone.Neutral)
    }
    // Both trailing badges are green, and the status badge needs status to equal "active" exactly.
    if (recommended) {
      VersionBadge("推荐", BadgeTone.Green)
    }
    if (resource.status == "active") {
      VersionBadge("可用", BadgeTone.Green)
    }
}

/*
 * Renders one title of a resource's pack as a focusable tile in a lazy-list row. The tile's test
 * tag and focus-memory key both come from the resource and title ids. Activating the tile sends
 * the title id to onOpen, and focus is refused whenever passed returns true.
 */
@Composable
private fun PackTitleItem(
    index: Int,
    ref: MediaRef,
    resource: Resource,
    onOpen: (String) -> Unit,
    entryRequester: FocusRequester,
    memory: FocusMemory,
    cardRequester: FocusRequester?,
    passed: () -> Boolean,
) {
    // Example: resource id r1 and title id m9 give pack-r1-m9, so the key stays unique per title
    // within one resource and can be shared by the test tag and remembered focus.
    val key: String = "pack-" + resource.id + '-' + ref.id
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Titles after the first are separated by a middle dot.
      if (index > 0) {
        Text(text = "\u00b7", style = TvText.meta)
      }
      // Kept across recompositions until onOpen or ref changes, so the tile reuses the same click
      // action.
      val openAction = remember(onOpen, ref) { PackTitlesOpenAction(onOpen, ref) }
      // The first title is the entry point of the row; every title can move focus back up to the card.
      val tileModifier = Modifier.testTag(key).then(if (index == 0) Modifier.focusRequester(entryRequester) else Modifier).remembered(memory, key).then(if (cardRequester != null) Modifier.moveFocusOn(Key.DirectionUp, cardRequester) else Modifier)
      // Keyed on passed alone, so only a new passed function rebuilds the focus rule.
      val focusPropertiesAction = remember(passed) { PackTitlesFocusPropertiesLambda(passed) }
      FocusTile(openAction, tileModifier.focusProperties(focusPropertiesAction), RoundedCornerShape(6.dp), 1.0f, false) { focused ->
        PackTitlesTileContent(ref, focused)
      }
    }
}

/*
 * Builds the focus rule for a pack title tile, calling passed anew each time the properties are
 * evaluated.
 */
private class PackTitlesFocusPropertiesLambda(private val passed: () -> Boolean) : (FocusProperties) -> Unit {
  override fun invoke(properties: FocusProperties) {
    // A title can only take focus while the pack has not been passed.
    properties.canFocus = !passed()
  }
}

/*
 * Opens one pack title by passing its MediaRef id to onOpen.
 */
private class PackTitlesOpenAction(private val onOpen: (String) -> Unit, private val ref: MediaRef) : () -> Unit {
  override fun invoke() {
    onOpen(ref.id)
  }
}

/*
 * Draws a pack title's label inside its focus tile, using the tile's own shape for the highlight.
 */
@Composable
private fun FocusTileScope.PackTitlesTileContent(ref: MediaRef, focused: Boolean) {
    // Focus swaps both colors: a focused tile shows TvColor.onFocus text on TvColor.focus, and an
    // unfocused one shows TvColor.goldBright text on a transparent background; long titles stay on
    // one line.
    Text(text = ref.title, modifier = Modifier.background(color = if (focused) TvColor.focus else Color.Transparent, shape = tileShape).padding(horizontal = 8.dp, vertical = 4.dp), maxLines = 1, style = TvText.meta.copy(color = if (focused) TvColor.onFocus else TvColor.goldBright))
}
