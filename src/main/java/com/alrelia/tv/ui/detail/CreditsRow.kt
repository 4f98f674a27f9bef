/*
 * Shows a titled horizontal rail of credits, each a round focusable head above a one-line name and
 * role, and draws each head as an initial on a gold fill with an optional image over it.
 * CreditsRow builds one column per credit. Clicking a head passes its personId to onPerson, and
 * imageUrl turns the profile path plus a size token into the image address. The first head holds a
 * FocusRequester that entersRowAt uses as the row's entry point, and each head registers with the
 * shared FocusMemory under its own key.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.alrelia.tv.core.api.Credit
import com.alrelia.tv.core.display.creditRole
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.entersRowAt
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

private val AvatarSize = 72.dp
/**
 * Column width for one credit: 24dp wider than the 72dp avatar, so the centred name and role lines
 * get more room before they ellipsize.
 */
private val CreditWidth = 96.dp

/** The performer rail — tappable heads that open the person. */
@Composable
fun CreditsRow(
    credits: List<Credit>,
    imageUrl: (String?, String) -> String?,
    onPerson: (Long) -> Unit,
    memory: FocusMemory,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "演职员",
            style = TvText.section,
            modifier = Modifier.padding(horizontal = TvSpace.safeH),
        )
        // Remembered across recompositions, so the same requester stays attached to whichever
        // credit sits at index 0.
        val firstHead = remember { FocusRequester() }
        // The row is entered at the first head.
        androidx.compose.foundation.lazy.LazyRow(
            modifier = Modifier.entersRowAt(firstHead),
            contentPadding = PaddingValues(horizontal = TvSpace.safeH, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // personId is the lazy key, so each id may appear only once in credits. Its focusKey,
            // such as credit-42 for personId 42, serves as both the test tag and the focus memory
            // entry. An empty list leaves only the heading above an empty row.
            itemsIndexed(credits, key = { _, c -> c.personId }) { i, person ->
                val focusKey = "credit-${person.personId}"
                Column(
                    modifier = Modifier.width(CreditWidth),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The whole circle is the button.
                    FocusTile(
                        onClick = { onPerson(person.personId) },
                        shape = CircleShape,
                        modifier = Modifier
                            .size(AvatarSize)
                            .testTag(focusKey)
                            .then(if (i == 0) Modifier.focusRequester(firstHead) else Modifier)
                            .remembered(memory, focusKey),
                    ) {
                        // imageUrl receives the possibly null profile path and the w185 size
                        // token. A null result leaves only the initial showing.
                        PortraitFill(person.name, imageUrl(person.profilePath, "w185"), TvText.formTitle, tileShape)
                    }
                    // Name and role, one line each.
                    Text(
                        person.name,
                        style = TvText.meta.copy(
                            color = TvColor.ink,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The role line comes from creditRole on the credit and, like the name, is cut
                    // to one line with an ellipsis.
                    Text(
                        creditRole(person),
                        style = TvText.caption.copy(textAlign = TextAlign.Center),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The first letter of [name] on a gold fill, covered by the image at [url] when there is one. */
@Composable
fun PortraitFill(
    name: String,
    url: String?,
    initial: TextStyle,
    shape: Shape = RectangleShape,
) {
    // The fill always draws, so a missing or still-loading image still leaves the initial visible.
    Box(
        modifier = Modifier.fillMaxSize().background(TvColor.goldSoft, shape),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) returns at most the first character, so a short or empty name never throws.
        Text(
            name.take(1),
            style = initial.copy(color = TvColor.goldBright, fontFamily = atomSerif),
        )
    }
    // The image is emitted after the fill into the caller's layout, so in a stacking parent it
    // draws over the initial. It is not clipped to shape here.
    if (url != null) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
