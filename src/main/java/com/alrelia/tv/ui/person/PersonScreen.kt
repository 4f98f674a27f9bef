/*
 * Renders a person's page by collecting the view model's state and switching on it. Loading and
 * Missing show a padded message, and Failed shows an error whose retry calls model.load. Ready
 * hands the PersonPage to Page, which lays out a six-column grid: a full-width header row, then
 * one cell per media item. Each cell gets the computed cell width, the model, and the image-URL
 * and open callbacks.
 */
package com.alrelia.tv.ui.person

import androidx.compose.foundation.background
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
    imageUrl: (String, String) -> String,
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
    imageUrl: (String, String) -> String,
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
