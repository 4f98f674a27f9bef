/*
 * Captures everything the detail list needs: the media and its detail, credits, similar titles,
 * seasons, resources, focus helpers, the view model, callbacks and several Compose State holders.
 * When the LazyColumn builds its content, it hands them to detailScreenList together with the
 * LazyListScope. Most screen state is held as State objects rather than plain values, so current
 * values are read wherever detailScreenList or its items read them, not fixed when this holder is
 * created. fullOverview is a writable MutableState, so items given it can change it.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.alrelia.tv.core.api.Credit
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.LibraryFilters
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * LazyColumn content of the detail screen; forwards its captured values and the list scope to
 * [detailScreenList].
 */
internal class DetailScreenLambda23(
  private val unavailable: Boolean,
  private val credits: List<Credit>?,
  private val media: Media,
  private val similar: List<Media>,
  private val seasons: List<*>,
  private val resources: List<Resource>,
  private val detail: MediaDetail,
  private val side: Modifier,
  private val overviewFocus: FocusRequester,
  private val fullOverview: androidx.compose.runtime.MutableState<Boolean>,
  private val vm: DetailViewModel,
  private val onTransfer: Function3<MediaDetail, Resource, Int, Unit>,
  private val watched: androidx.compose.runtime.State<Boolean>,
  private val reportOpen: androidx.compose.runtime.State<Boolean>,
  private val season: androidx.compose.runtime.State<Int>,
  private val signIn: androidx.compose.runtime.State<Function0<Unit>>,
  private val reportNotice: androidx.compose.runtime.State<String?>,
  private val notice: androidx.compose.runtime.State<String?>,
  private val imageUrl: Function2<String, String, String>,
  private val onOpen: Function1<String, Unit>,
  private val onLibrary: Function1<LibraryFilters, Unit>,
  private val titles: PassingTitles,
  private val query: String?,
  private val extras: Map<Long, String>,
  private val focusManager: androidx.compose.ui.focus.FocusManager,
  private val loading: androidx.compose.runtime.State<Boolean>,
  private val error: androidx.compose.runtime.State<String?>,
  private val onPerson: Function1<Long, Unit>,
) : Function1<LazyListScope, Unit> {
	/**
	 * The scope goes last, after all 28 captured values, and the order must match
	 * detailScreenList's parameters exactly; credits is the one list that may be null here.
	 */
	override fun invoke(scope: LazyListScope): Unit {
		detailScreenList(unavailable, credits, media, similar, seasons, resources, detail, side, overviewFocus, fullOverview, vm, onTransfer, watched, reportOpen, season, signIn, reportNotice, notice, imageUrl, onOpen, onLibrary, titles, query, extras, focusManager, loading, error, onPerson, scope,)
	}
}
