/*
 * Renders the summary panel for a transfer: a poster, the media title, the chosen version's title
 * and a caption line, all read from a TransferViewModel. Summary derives the version lines once
 * per model, using season data only for TV items, and hands the poster URL to PosterArt. PosterArt
 * draws a fixed 2:3 gradient card and swaps to a text placeholder when there is no URL or the
 * image fails to load.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.catalogue.seasonTab
import com.alrelia.tv.core.display.facts
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.core.display.versionTitle
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

@Composable
private fun Summary(model: TransferViewModel, image: (String?, String) -> String?, modifier: Modifier) {
    val media = model.detail.media
    val resource = model.resource
    // Keyed on the model instance, so the version lines are built once per model rather than on
    // every recomposition.
    val lines = remember(model) {
        // Only TV items pass a season; for any other kind, seasonTab and versionLines receive
        // null.
        val season = if (media.kind == "tv") model.season else null
        val tab = seasonTab(model.detail, season)
        // With no matching season tab, versionLines gets an episode count of 0 and a null aired
        // count.
        versionLines(resource, mediaId = media.id, season = season, episodeCount = tab?.episodeCount ?: 0, airedCount = tab?.aired)
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The image callback gets the poster path and the size key "w342"; a null result makes
        // PosterArt show the title instead.
        PosterArt(media, image(media.posterPath, "w342"), Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text(media.title, style = TvText.section.copy(fontFamily = atomSerif), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // An empty resource label falls back to a fixed default label before versionTitle combines
        // it with the resource facts.
        Text(versionTitle(resource.facts(), resource.label.ifEmpty { "版本" }), style = TvText.meta.copy(color = TvColor.gold), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Empty parts are dropped and the caption is skipped if none remain; for example, size "12
        // GB" with an empty scope shows just "12 GB", and both together show "12 GB · scope".
        listOf(lines.size, lines.scope).filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), style = TvText.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun PosterArt(media: Media, url: String?, modifier: Modifier) {
    // Keyed on the URL, so a new URL clears an earlier failure and is tried again.
    var failed by remember(url) { mutableStateOf(false) }
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(TvColor.defaultTint, TvColor.card))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a poster, or once it fails to load, the title is shown instead.
        if (url == null || failed) {
            Text(media.title, modifier = Modifier.align(Alignment.Center).padding(12.dp), style = TvText.section.copy(fontFamily = atomSerif, textAlign = TextAlign.Center), maxLines = 4, overflow = TextOverflow.Ellipsis)
        } else {
            AsyncImage(
                model = url,
                contentDescription = media.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onState = { if (it is AsyncImagePainter.State.Error) failed = true },
            )
        }
    }
}
