/*
 * Lays out the header item of the detail list as one left-aligned column with 8dp gaps: title,
 * original title, facts, rating with quality tags, overview, action buttons, then the request
 * count and notices. Each optional line is left out when its text is empty, null or zero, so the
 * column shrinks rather than showing blanks. The State fields are read during composition, so the
 * item redraws when watched, report, season or notice state changes; fullOverview is the only
 * state it writes.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.display.mediaFacts
import com.alrelia.tv.core.display.qualityTags
import com.alrelia.tv.core.display.ratingText
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvText

/**
 * Header item of the detail list: titles, facts, rating, overview, action buttons and notices.
 */
internal class DetailBodyItem1(
  private val side: Modifier,
  private val media: Media,
  private val detail: MediaDetail,
  private val overviewFocus: FocusRequester,
  private val fullOverview: MutableState<Boolean>,
  private val vm: DetailViewModel,
  private val unavailable: Boolean,
  private val onTransfer: (MediaDetail, Resource, Int) -> Unit,
  private val signIn: androidx.compose.runtime.State<() -> Unit>,
  private val watched: androidx.compose.runtime.State<Boolean>,
  private val reportOpen: androidx.compose.runtime.State<Boolean>,
  private val season: androidx.compose.runtime.State<Int>,
  private val reportNotice: androidx.compose.runtime.State<String?>,
  private val notice: androidx.compose.runtime.State<String?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
  Column(modifier = side.padding(top = 36.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
			// Long titles wrap to at most two lines, capped at 860dp wide, and then end in an
			// ellipsis.
			Text(text = media.title, style = TvText.detailTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 860.dp),)
			// The original title appears only when it is non-empty and differs from media.title,
			// so the same text is never shown twice.
			if (media.originalTitle.isNotEmpty() && media.originalTitle != media.title) {
				Text(text = media.originalTitle, style = TvText.meta, maxLines = 1, overflow = TextOverflow.Ellipsis,)
			}
			val facts: String = mediaFacts(media, detail.seasons,)
			if (facts.isNotEmpty()) {
				Text(text = facts, style = TvText.meta, maxLines = 1,)
			}
			RatingLine(text = ratingText(media), qualityTags = qualityTags(detail.resources,),)
			if (media.overview.isNotEmpty()) {
				// The onOverflow callback only sets fullOverview to true; nothing in this item
				// sets it back to false.
				Overview(text = media.overview, overviewFocus = overviewFocus, onOverflow = { fullOverview.value = true })
			}
			// onSignIn reads signIn.value when it is called, so the latest sign-in action runs
			// even if it changed after this item composed.
			Buttons(vm = vm, detail = detail, unavailable = unavailable, watched = watched.value, reportOpen = reportOpen.value, season = season.value, onTransfer = onTransfer, onSignIn = { signIn.value.invoke() })
			reportNotice.value?.let { msg: String ->
				Text(text = msg, style = TvText.meta, color = TvColor.goldBright)
			}
			// For example, unavailable media with requestCount 3 shows 已有 3 人想看, while a count of
			// 0 or available media shows nothing.
			if (unavailable && media.requestCount > 0) {
				Text(text = "已有 ${media.requestCount} 人想看", style = TvText.caption)
			}
			notice.value?.let { msg: String ->
				Text(text = msg, style = TvText.meta, color = TvColor.danger)
			}
		}

  }
}
