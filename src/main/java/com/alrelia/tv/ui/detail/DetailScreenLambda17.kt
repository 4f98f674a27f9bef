/*
 * Holds the detail screen's view model, image-URL builder, availability flag, navigation and
 * transfer callbacks and selected season. When Compose calls it with a composer and change flags,
 * it passes all of them unchanged to detailScreenBody and returns whatever that call returns.
 */
package com.alrelia.tv.ui.detail

import androidx.compose.runtime.Composer
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.catalogue.LibraryFilters
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * Composable content of the detail screen; forwards its captured values, together with the composer
 * and its change flags, to [detailScreenBody].
 */
internal class DetailScreenLambda17(
  private val model: DetailViewModel,
  private val content: Function2<String, String, String>,
  private val unavailable: Boolean,
  private val onTransfer: Function3<MediaDetail, Resource, Int, Unit>,
  private val onOpen: Function1<String, Unit>,
  private val onLibrary: Function1<LibraryFilters, Unit>,
  private val onPerson: Function1<Long, Unit>,
  private val onBack: Function0<Unit>,
  private val onPlay: Function0<Unit>,
  private val season: Int,
) : Function2<Composer?, Int?, Any?> {
	/**
	 * Adds no logic of its own, so any change to detailScreenBody's parameter list must be matched
	 * by the argument order here, including the nullable composer and flags at the end.
	 */
	override fun invoke(composer: Composer?, changed: Int?): Any? {
		return detailScreenBody(model, content, unavailable, onTransfer, onOpen, onLibrary, onPerson, onBack, onPlay, season, composer, changed,)
	}
}
