/*
 * Compose building blocks for poster-style media cards on a TV screen: small badge pills, a
 * focusable 2:3 poster, a poster with text under it, an outlined rank numeral and a small
 * thumbnail. Poster and Thumb both draw a gradient backdrop first, then either the loaded artwork
 * or the title as fallback text. Each keeps a remembered failure flag that flips when image
 * loading reports an error, and that change swaps the image for the title. CaptionedPoster wraps
 * Poster, and Poster places QualityBadge over its artwork.
 */
package com.alrelia.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.display.badgeText
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

/**
 * Corner radius shared by every Poster tile, and passed to FocusTile as its shape.
 */
private val PosterShape = RoundedCornerShape(8.dp)

/** A quality badge on a translucent dark pill; [compact] selects a smaller style. Empty text draws nothing. */
@Composable
fun QualityBadge(text: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    if (text.isEmpty()) return
    // The compact variant shrinks the font to 10sp with a 13sp line height and narrows the horizontal
    // padding from 6dp to 4dp, so the pill fits on narrow cards.
    val style = if (compact) TvText.badge.copy(fontSize = 10.sp, lineHeight = 13.sp) else TvText.badge
    Text(
        text,
        modifier =
            modifier
                .background(Color(0x99000000), RoundedCornerShape(4.dp))
                .padding(horizontal = if (compact) 4.dp else 6.dp, vertical = 2.dp),
        maxLines = 1,
        style = style,
    )
}

/** Gold tag with dark ink ([TvColor.onGold]). */
@Composable
fun GoldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier =
            modifier
                .background(TvColor.gold, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        maxLines = 1,
        style = TvText.badge.copy(color = TvColor.onGold),
    )
}

/** A focusable poster card with artwork and quality badge; [dim] desaturates and darkens it. */
@Composable
fun Poster(
    media: Media,
    imageUrl: String?,
    onClick: () -> Unit,
    width: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
) {
    // Per-image failure latch, keyed on the URL: when the image fails the placeholder shows the
    // card's actual title. The latch resets to false whenever imageUrl changes.
    var failed by remember(imageUrl) { mutableStateOf(false) }
    // The aspect ratio sets the height from the width: a 120dp card is 180dp tall. Later children
    // draw over earlier ones, so the gradient sits at the back and the badge on top.
    FocusTile(onClick, modifier.width(width).aspectRatio(2f / 3f), PosterShape) { _ ->
        Box(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(TvColor.defaultTint, TvColor.card)), tileShape),
        )
        // A null URL shows the title at once. A failed load first composes the image, then the
        // error callback sets the flag, and the next recomposition shows the title instead.
        if (imageUrl != null && !failed) {
            // In dim mode the colour filter only removes saturation. The darkening comes from the
            // overlay drawn further down.
            AsyncImage(
                model = imageUrl,
                contentDescription = media.title,
                contentScale = ContentScale.Crop,
                onState = { if (it is AsyncImagePainter.State.Error) failed = true },
                modifier = Modifier.fillMaxSize(),
                colorFilter = if (dim) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
            )
        } else {
            // Centred serif title, up to four lines, with an ellipsis once the card's height runs
            // out.
            Text(
                media.title,
                style = TvText.meta.copy(color = TvColor.ink, fontFamily = atomSerif, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The overlay is drawn after the artwork or title but before the badge, so the badge stays
        // at full brightness on a dimmed card.
        if (dim) Box(Modifier.fillMaxSize().background(Color(0x99000000), tileShape))
        // Narrow cards get the smaller badge style.
        QualityBadge(
            badgeText(media.badge),
            Modifier.align(Alignment.TopStart).padding(6.dp),
            compact = width < CompactBadgeBelow,
        )
    }
}

// Poster widths below this use the compact QualityBadge style.
private val CompactBadgeBelow = 90.dp

/** A poster with its title and a caption below it, spaced 4dp apart. */
@Composable
fun CaptionedPoster(
    media: Media,
    imageUrl: String?,
    caption: String,
    onClick: () -> Unit,
    width: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    posterModifier: Modifier = Modifier,
) {
    // The column has the same width as the poster, so the title and caption ellipsize at the
    // poster's edge instead of spreading wider.
    Column(
        modifier.width(width),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // posterModifier applies only to the poster tile, while modifier applies to the whole
        // column. The same width reaches both, so an 80dp width also picks the compact badge.
        Poster(media, imageUrl, onClick, width, posterModifier, dim = dim)
        Text(media.title, style = TvText.meta.copy(color = TvColor.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(caption, style = TvText.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The stroke width of 4f is in pixels, not dp, so the outline is thinner on denser screens.
 */
@Composable
fun RankNumber(rank: Int, modifier: Modifier = Modifier) {
    // Outlined mega-numeral: gold stroke, no fill.
    Text(
        "$rank",
        style = TextStyle(color = TvColor.goldBright, fontSize = 88.sp, fontFamily = atomSerif, drawStyle = Stroke(width = 4f), lineHeight = 96.sp),
        modifier = modifier,
    )
}

/**
 * Fixed 64dp wide and, through the 2:3 ratio, 96dp tall. It has no click handler and no focus, and
 * its image has no content description.
 */
@Composable
fun Thumb(title: String, imageUrl: String?) {
    // Same failure latch as Poster: a broken image falls back to the title.
    var failed by remember(imageUrl) { mutableStateOf(false) }
    // The background shape only shapes the gradient, so the image below has to clip itself to the
    // same 6dp radius.
    Box(
        Modifier
            .width(64.dp)
            .aspectRatio(2f / 3f)
            .background(Brush.verticalGradient(listOf(TvColor.defaultTint, TvColor.card)), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl != null && !failed) {
            AsyncImage(
                imageUrl,
                null,
                contentScale = ContentScale.Crop,
                onState = { if (it is AsyncImagePainter.State.Error) failed = true },
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
            )
        } else {
            // Uses the smaller badge text style, since only the 4dp padding separates the title
            // from the edges of a 64dp box.
            Text(
                title,
                style = TvText.badge.copy(color = TvColor.ink, fontFamily = atomSerif),
                modifier = Modifier.padding(4.dp),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
