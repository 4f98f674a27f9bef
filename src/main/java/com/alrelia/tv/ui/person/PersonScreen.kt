/*
 * Renders a person's page by collecting the view model's state and switching on it. Loading and
 * Missing show a padded message, and Failed shows an error whose retry calls model.load. Ready
 * hands the PersonPage to Page, which lays out a six-column grid: a full-width header row, then
 * one cell per media item. Each cell gets the computed cell width, the model, and the image-URL
 * and open callbacks.
 */
package com.alrelia.tv.ui.person

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Person
import com.alrelia.tv.core.api.PersonItem
import com.alrelia.tv.core.display.cardLine
import com.alrelia.tv.core.display.personHeadline
import com.alrelia.tv.ui.components.CaptionedPoster
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.detail.PortraitFill
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.core.api.PersonPage
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.pageGlow

/**
 * The grid's column count, the cell-width formula and the header span all read this value, so
 * changing it keeps the three in step.
 */
private const val COLUMNS = 6
private val GridGap = 18.dp
internal val PortraitSize = 112.dp

@Composable
fun PersonScreen(
    model: PersonViewModel,
    imageUrl: (String?, String) -> String,
    onOpen: (Media) -> Unit,
) {
    // Every new State the model emits recomposes this screen.
    val state by model.state.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageGlow),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Binding the state to s lets Failed and Ready smart-cast, so their message and page can
        // be read.
        when (val s = state) {
            PersonViewModel.State.Loading -> Message(
                "加载中…",
                Modifier.padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
            )

            PersonViewModel.State.Missing -> Message(
                "找不到这位演员",
                Modifier.padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
            )

            is PersonViewModel.State.Failed -> ErrorRetry(
                message = s.message,
                onRetry = model::load,
                modifier = Modifier.padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
                true,
            )

            is PersonViewModel.State.Ready -> Page(model, s.page, imageUrl, onOpen)
        }
    }
}

@Composable
private fun Page(
    model: PersonViewModel,
    page: PersonPage,
    imageUrl: (String?, String) -> String,
    onOpen: (Media) -> Unit,
) {
    val person = page.person
    // Suppose maxWidth is 1000dp and safeH is 50dp. The five gaps take 90dp, so each cell is (1000
    // - 100 - 90) / 6 = 135dp.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Width of one grid cell after the horizontal safe padding and the gaps between columns.
        val itemWidth = (maxWidth - TvSpace.safeH * 2 - GridGap * (COLUMNS - 1)) / COLUMNS
        LazyVerticalGrid(
            columns = GridCells.Fixed(COLUMNS),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = TvSpace.safeH,
                top = TvSpace.safeV,
                end = TvSpace.safeH,
                bottom = 14.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(GridGap),
            horizontalArrangement = Arrangement.spacedBy(GridGap),
        ) {
            // Spanning all COLUMNS puts the header on its own row above every media cell.
            item(span = { GridItemSpan(COLUMNS) }) {
                PersonHeader(person, imageUrl, page)
            }
            // Keying by media id keeps focus and item state with the same media when the list
            // changes. Lazy grids reject duplicate keys, so every id in page.items must be
            // distinct.
            itemsIndexed(page.items, key = { _, it -> it.media.id }) { _, item ->
                PersonGridItem(item, imageUrl, onOpen, itemWidth, model)
            }
        }
    }
}

/** The page head: a round portrait of [PortraitSize] beside the name and the page headline. */
@Composable
private fun PersonHeader(person: Person, imageUrl: (String?, String) -> String, page: PersonPage) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The initial shows under the image and stays when there is none.
        Box(Modifier.size(PortraitSize).clip(CircleShape)) {
            PortraitFill(person.name, imageUrl(person.profilePath, "w185").ifEmpty { null }, TvText.pageTitle, CircleShape)
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(person.name, Modifier.testTag("person-name"), style = TvText.pageTitle)
            if (person.originalName.isNotEmpty() && person.originalName != person.name) {
                Text(person.originalName, style = TvText.meta)
            }
            Text(personHeadline(page), Modifier.testTag("person-headline"), style = TvText.meta)
        }
    }
}

/** One work: its poster with the year · role line; the first work is where focus starts. */
@Composable
private fun PersonGridItem(
    item: PersonItem,
    imageUrl: (String?, String) -> String,
    onOpen: (Media) -> Unit,
    width: Dp,
    model: PersonViewModel,
) {
    val tag = "work-${item.media.id}"
    val first = (model.state.value as? PersonViewModel.State.Ready)?.page?.items?.firstOrNull() == item
    CaptionedPoster(
        item.media,
        imageUrl(item.media.posterPath, "w342"),
        cardLine(item),
        { onOpen(item.media) },
        width,
        posterModifier = Modifier.testTag(tag).remembered(model.focus, tag, first),
    )
}
