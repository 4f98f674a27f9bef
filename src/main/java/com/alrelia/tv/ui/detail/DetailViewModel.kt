/*
 * Drives a TV title detail screen: it loads the detail, then defaults the season, settles the
 * version filter and starts the report-flag read and the similar-row fetch. Everything is exposed
 * as StateFlows. Watchlist toggles, report sends and per-version file reads each run in
 * viewModelScope. Counters act as tickets: the send ticket, the report-read ticket and the files
 * epoch let a late result see that it has been voided and change nothing. Two session collectors
 * in init reset report and file state whenever the signed-in user changes, or when an active
 * sponsorship is lost.
 */
package com.alrelia.tv.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.VersionContents
import com.alrelia.tv.core.catalogue.defaultSeason
import com.alrelia.tv.core.catalogue.seasonTabs
import com.alrelia.tv.core.display.VersionContentsSummary
import com.alrelia.tv.core.display.VersionFilter
import com.alrelia.tv.core.display.settleFilter
import com.alrelia.tv.core.display.versionContentsSummary
import com.alrelia.tv.core.display.versionLines
import com.alrelia.tv.core.display.similarItems
import com.alrelia.tv.core.display.similarQuery
import com.alrelia.tv.core.display.titleReportReasons
import com.alrelia.tv.core.display.with
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.session.WatchToggle
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.transfer.TransferEntry
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.alrelia.tv.core.catalogue.coverageText
import com.alrelia.tv.core.catalogue.detailTags
import com.alrelia.tv.core.catalogue.sizeText
import com.alrelia.tv.core.display.capChars
import com.alrelia.tv.core.display.filteredFilmGroups
import com.alrelia.tv.core.display.seriesVersions

/**
 * Owns detail loading, loading/ready/failed state, and the watchlist state with
 * its double-tap guard. Also exposes the display-layer reads the screen needs:
 * defaulted season, the similar row, the report flag for the report action and
 * the per-version file contents.
 */
class DetailViewModel(
    private val platform: Platform,
    private val session: AppSession,
    private val watch: WatchStore,
    private val id: String,
) : ViewModel() {
    /**
     * Remembers focus for the screen's components; it is held here so it outlives recomposition.
     */
    val focus = FocusMemory()

    /** Transfer entry for this screen, bound to the view model's scope. */
    val entry = TransferEntry(platform, viewModelScope)

    /**
     * Screen phases. Only Ready carries a detail, and every action that needs the title returns
     * early unless the state is Ready.
     */
    sealed interface State {
        data object Loading : State
        data class Ready(val detail: MediaDetail) : State
        data class Failed(val message: String) : State
    }

    /**
     * Starts at Loading, so the screen shows a spinner until the first load() settles.
     */
    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    /** Chosen season tab; null until defaulted for a ready tv media. */
    private val _season = MutableStateFlow<Int?>(null)
    /**
     * Stays null for non-tv kinds, because load() defaults it only when the kind is "tv".
     */
    val season: StateFlow<Int?> = _season.asStateFlow()

    /** Version filter; settled, not reset, on reload. */
    private val _filter = MutableStateFlow(VersionFilter.all)
    val filter: StateFlow<VersionFilter> = _filter.asStateFlow()

    /** Inline watchlist failure notice. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** Similar titles row; an empty list hides it. */
    private val _similar = MutableStateFlow<List<Media>>(emptyList())
    /**
     * loadSimilar writes this only with four or more picks. A fetch that fails or yields fewer
     * leaves the previous value in place.
     */
    val similar: StateFlow<List<Media>> = _similar.asStateFlow()

    /** Whether this title is in the current account's watchlist (drives the action). */
    val watched = watch.list
        .map { list -> list?.items?.any { it.media.id == id } == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, watch.isWatched(id))

    /**
     * Whether the current viewer already has an open report for this title;
     * while true the report action cannot be opened.
     */
    private val _reportOpen = MutableStateFlow(false)
    /**
     * Written by readReport, by forgetReport (false) and by a successful send (true).
     */
    val reportOpen: StateFlow<Boolean> = _reportOpen.asStateFlow()

    /** The report reason sheet is shown. */
    private val _reporting = MutableStateFlow(false)
    val reporting: StateFlow<Boolean> = _reporting.asStateFlow()

    /** A report send is in flight. */
    private val _reportBusy = MutableStateFlow(false)
    val reportBusy: StateFlow<Boolean> = _reportBusy.asStateFlow()

    /** Inline send or validation failure; the sheet stays open for a retry. */
    private val _reportError = MutableStateFlow<String?>(null)
    val reportError: StateFlow<String?> = _reportError.asStateFlow()

    /** Confirmation shown after a successful send. */
    private val _reportNotice = MutableStateFlow<String?>(null)
    val reportNotice: StateFlow<String?> = _reportNotice.asStateFlow()

    /**
     * The signed-in user id the report and file state belong to, or null when
     * signed out. Every viewer change resets that state and re-reads the report
     * flag; a late answer for a previous viewer is dropped as stale.
     */
    private var viewer: String? = session.session.value?.user?.id

    /** Send ticket: bumped by every send and every report reset; a completion
     *  with an older ticket changes nothing. */
    private var sends = 0

    /** Read ticket for the report flag: a slower earlier read must not
     *  overwrite a newer answer. */
    private var reads = 0

    /**
     * Can be called again as a retry. It resets the screen to Loading but keeps the season and
     * filter, so a reload restores the viewer's choices.
     */
    fun load() {
        _state.value = State.Loading
        viewModelScope.launch {
            val detail = try {
                platform.detail(id)
            } catch (e: ApiError) {
                // Only ApiError is turned into Failed; the message falls back to a fixed text when
                // the error has none.
                _state.value = State.Failed(e.message ?: "暂时无法查看影片")
                return@launch
            }
            // Default the season only once.
            if (_season.value == null && detail.media.kind == "tv") {
                // The season is computed from the tabs built from seasons and resources. Because
                // of the null check, a later reload never overrides a tab the viewer picked.
                _season.value = defaultSeason(
                    seasonTabs(detail.seasons, detail.resources, detail.media.id),
                    detail.resources, detail.media.id,
                )
            }
            // Settle, not reset, the filter so the chosen one survives a reload
            // without keeping an unavailable filter.
            _filter.value = settleFilter(detail.resources, _filter.value)
            // Ready is published before readReport because readReport reads the detail back from
            // _state and returns when it is not Ready.
            _state.value = State.Ready(detail)
            // Resources are known now, so the report flag can be read.
            readReport()
            // A child launch, so a slow catalog page does not delay the rest of this coroutine.
            launch { loadSimilar(detail.media) }
        }
    }

    /**
     * Load the similar row from one catalog page, without the title itself.
     * No query, a failed fetch or fewer than four results hide the row.
     */
    private suspend fun loadSimilar(media: Media) {
        // A null query means there is nothing to match on, and the row stays as it was.
        val query = similarQuery(media) ?: return
        val page = try {
            // Only the first catalog page is consulted.
            platform.catalog(query, 1)
        } catch (_: ApiError) {
            return // best-effort shelf
        }
        val picks = try {
            // The title itself is filtered out by id, so it never appears in its own similar row.
            similarItems(page.items, media.id)
        } catch (_: ApiError) {
            return
        }
        // Worked example: 3 picks give an empty list and a hidden row; 4 picks are shown as they
        // are.
        _similar.value = if (picks.size < 4) emptyList() else picks
    }

    /** Best-effort watchlist refresh and one-time seen mark; failures are ignored. */
    private suspend fun syncWatch() {
        try {
            // Refreshes only when no list has been loaded, so a repeated sign-in emission does not
            // re-fetch a list already held.
            if (watch.list.value == null) watch.refresh()
            if (!seenDone) {
                // The flag is set before the call, so a failing markSeen is not retried on the
                // next sign-in.
                seenDone = true
                watch.markSeen(id)
            }
        } catch (_: ApiError) {
            // ignored
        } catch (_: IOException) {
            // ignored
        }
    }

    // Marks this title seen at most once per screen.
    private var seenDone = false

    // The running watchlist toggle, guarding against double taps.
    private var watching: Job? = null

    fun selectSeason(n: Int) {
        _season.value = n
    }

    /** Sets one field of the version filter. */
    fun selectFilter(field: String, key: String) {
        // The update is atomic on the flow, and `with` returns a new filter that replaces only the
        // given field.
        _filter.update { it.with(field, key) }
    }

    /** [onSignIn] steers a signed-out add to the gate — never a notice. */
    fun toggleWatch(onSignIn: () -> Unit) {
        // Only the media is needed by toggle, and without a Ready state there is nothing to
        // toggle.
        val media = (_state.value as? State.Ready)?.detail?.media ?: return
        // A second tap while the first job runs is ignored rather than queued.
        if (watching?.isActive == true) return // double-tap guard
        // Clears a previous failure before the new attempt can set one.
        _notice.value = null
        watching = viewModelScope.launch {
            // Signed in but no list yet: load the list first instead of toggling.
            if (session.session.value != null && watch.list.value == null) {
                try {
                    watch.refresh()
                } catch (_: ApiError) {
                    _notice.value = "操作失败，请重试"
                } catch (_: IOException) {
                    _notice.value = "操作失败，请重试"
                }
                return@launch
            }
            // When the toggle is handed to the store, a signed-out user comes back as NeedSignIn
            // and is routed through onSignIn instead of a notice.
            when (val outcome = watch.toggle(media)) {
                WatchToggle.NeedSignIn -> onSignIn()
                is WatchToggle.Failed -> _notice.value = outcome.message
                is WatchToggle.Added, WatchToggle.Removed -> Unit
            }
        }
    }

    /**
     * Read whether the CURRENT viewer has an open report, but only where there
     * is content to report — a title without resources skips the read.
     */
    private fun readReport() {
        // The ticket is bumped before any early return. Example: read 1 is in flight and the
        // viewer signs out; the new call makes reads 2 and returns, and read 1 then sees 1 != 2
        // and is dropped.
        val ticket = ++reads
        val subject = session.session.value?.user?.id ?: return
        val detail = (_state.value as? State.Ready)?.detail ?: return
        // A title with no resources has nothing to report, so its flag stays false.
        if (detail.resources.isEmpty()) return
        viewModelScope.launch {
            val open = try {
                platform.titleReportOpen(detail.media.id)
            } catch (_: ApiError) {
                // A failed read clears the flag, so the report action is not left blocked by an
                // error.
                false // best-effort: assume no open report
            } catch (_: IOException) {
                false
            }
            // Discard a stale answer: a newer read was launched or the account
            // changed meanwhile.
            if (ticket != reads || session.session.value?.user?.id != subject) return@launch
            // Only reached by the newest read, made for the same user id it was started for.
            _reportOpen.value = open
        }
    }

    /**
     * Collapse every report surface — flag, sheet, in-flight ticket. Bumping
     * [sends] voids a send still on the wire: its completion sees a foreign
     * ticket and changes nothing, including its session end on 401.
     */
    private fun forgetReport() {
        // Example: a send took ticket 3; this makes sends 4, and when that send completes it
        // returns before clearing busy or ending the session.
        sends++
        _reportOpen.value = false
        _reporting.value = false
        _reportBusy.value = false
        _reportError.value = null
        _reportNotice.value = null
    }

    /** The viewer changed (sign-in, sign-out, account switch): all cached state follows it. */
    private fun viewerChanged(to: String?) {
        // Updated first, so the collector in init sees this id as current and does not reset again
        // on the same change.
        viewer = to
        forgetReport()
        forgetFiles()
        // Called after forgetReport, so the flag is re-read for the new viewer. When signed out,
        // it only bumps the read ticket.
        readReport()
    }

    /**
     * File contents per version. Every viewer change drops the open sheet and
     * the kept contents; `filesEpoch` voids any read still on the wire, so a
     * late answer cannot bring them back.
     */
    private val keptFiles = mutableMapOf<String, FilesState>()
    private val readingFiles = mutableSetOf<String>()
    /**
     * Bumped by forgetFiles; each read captures it at launch and drops its result on a mismatch.
     */
    private var filesEpoch = 0
    /**
     * Seeds the sponsorship edge detection, so the collector's first emission does not count as a
     * loss.
     */
    private var hadContentAccess = session.session.value?.vip?.active == true
    private val _contentSummaries = MutableStateFlow<Map<String, VersionContentsSummary>>(emptyMap())
    /**
     * Per-resource summaries for the version buttons, filled only from Ready listings.
     */
    val contentSummaries: StateFlow<Map<String, VersionContentsSummary>> = _contentSummaries.asStateFlow()

    private fun forgetFiles() {
        // Voids every file read in flight, including its later changes to counts, summaries and
        // the sheet.
        filesEpoch++
        keptFiles.clear()
        readingFiles.clear()
        _contentSummaries.value = emptyMap()
        // Closes the sheet too, so no panel from the previous viewer stays visible.
        _filesOf.value = null
        _files.value = null
    }

    /** Which version's contents the sheet is about (null = closed). */
    private val _filesOf = MutableStateFlow<String?>(null)
    val filesOf: StateFlow<String?> = _filesOf.asStateFlow()

    /**
     * State of the contents sheet. Results are kept per resource so a re-open
     * needs no new request; sponsor, sign-in and limit results are never kept,
     * and an explicit retry overwrites a kept failure.
     */
    private val _files = MutableStateFlow<FilesState?>(null)
    val files: StateFlow<FilesState?> = _files.asStateFlow()

    /**
     * Placed after every property because Kotlin runs initializers in textual order, and load()
     * and the collectors touch the state declared above.
     */
    init {
        load()
        // Sync the watchlist whenever a user is signed in.
        viewModelScope.launch {
            session.session
                .map { it?.user?.id }
                .distinctUntilChanged()
                .collect { if (it != null) syncWatch() }
        }
        // The report flag and kept file contents follow the viewer; losing an
        // active sponsorship also drops kept contents.
        viewModelScope.launch {
            // Pairs the user id with sponsorship, so a sponsorship change with the same user also
            // emits.
            session.session
                .map { s -> s?.user?.id to (s?.vip?.active == true) }
                .distinctUntilChanged()
                .collect { (u, active) ->
                    if (u != viewer) viewerChanged(u)
                    else if (hadContentAccess && !active && u != null) forgetFiles()
                    // The new value is recorded on every emission. Example: signed in and active,
                    // then inactive: the pair (u, false) with hadContentAccess true drops the kept
                    // contents, and a later return to active finds nothing kept and reads again.
                    hadContentAccess = active
                }
        }
    }

    fun openFiles(resourceId: String) {
        // Set even for the gate panels, so the sheet opens and shows SignIn or Sponsor for this
        // resource.
        _filesOf.value = resourceId
        val session = session.session.value
        if (session == null) {
            _files.value = FilesState.SignIn
            return
        }
        // Without an active sponsorship the sheet shows the lock and makes no request.
        if (!session.vip.active) {
            _files.value = FilesState.Sponsor
            return
        }
        // A kept result, Ready, Gone or Failed, is shown again without a request.
        keptFiles[resourceId]?.let { _files.value = it; return }
        if (resourceId in readingFiles) {
            // A read for this resource is already in flight: park the sheet on
            // Loading (its result will paint it) without a second request.
            _files.value = FilesState.Loading
            return
        }
        // Only reached by a signed-in sponsor with nothing kept and no read in flight for this
        // resource.
        readFiles(resourceId)
    }

    fun closeFiles() {
        _filesOf.value = null
        // Only the sheet closes; kept contents and any read in flight stay, and a late result is
        // kept but not painted.
        _files.value = null
    }

    /** 重试读取 — overwrites the kept failure for this resource only. */
    fun retryFiles() {
        val resourceId = _filesOf.value ?: return
        // Only a Failed sheet can be retried; any other state leaves it alone.
        if (_files.value !is FilesState.Failed) return
        // Removing the failure first makes readFiles start a fresh request instead of replaying
        // the kept result.
        keptFiles.remove(resourceId)
        readFiles(resourceId)
    }

    private fun readFiles(resourceId: String) {
        // Capture the epoch and viewer this read belongs to.
        val epoch = filesEpoch
        val subject = session.session.value?.user?.id
        // Marks the read as in flight, so openFiles parks a re-open on Loading instead of issuing
        // a second request.
        readingFiles += resourceId
        _files.value = FilesState.Loading
        viewModelScope.launch {
            val contents =
                try {
                    FilesState.Ready(platform.versionContents(resourceId))
                } catch (e: ApiError) {
                    // Status codes map to sheet states. 410 means Gone; 429 with contents_limit
                    // means Limit; 403 with vip_required means Sponsor; 401 means SignIn; anything
                    // else is Failed with the server message or a fixed text.
                    when {
                        e.status == 410 -> FilesState.Gone
                        e.status == 429 && e.code == "contents_limit" ->
                            FilesState.Limit(e.message ?: "今天可以查看目录的次数已经用完")
                        e.status == 403 && e.code == "vip_required" -> FilesState.Sponsor
                        e.status == 401 -> FilesState.SignIn
                        else -> FilesState.Failed(e.message ?: "目录读取失败，请稍后重试")
                    }
                }
            // Drop the result if the epoch or the viewer changed meanwhile.
            if (epoch != filesEpoch || session.session.value?.user?.id != subject) return@launch
            // Cleared only for a current result. A voided read needs no clearing here because
            // forgetFiles already cleared the whole set.
            readingFiles -= resourceId
            // Sign-in, sponsor and limit results are never kept, so they react
            // to the next sign-in, purchase or retry.
            val gate = contents is FilesState.Sponsor || contents is FilesState.SignIn
            val limit = contents is FilesState.Limit
            // Gone and Failed are kept. Gone therefore stays final for this viewer, and Failed
            // stays until retryFiles removes it.
            if (!gate && !limit) keptFiles[resourceId] = contents
            // A real listing also carries episode counts and the summary.
            if (contents is FilesState.Ready) {
                // Both folds check that the resource belongs to the media in the Ready state.
                showCounts(resourceId, contents.contents.episodeCounts)
                showContentSummary(resourceId, contents.contents)
            }
            // A vanished version drops its counts and summary.
            if (contents is FilesState.Gone) {
                clearCounts(resourceId)
                // Removing a missing key leaves the map unchanged.
                _contentSummaries.value = _contentSummaries.value - resourceId
            }
            // Only paint the sheet if it still shows this resource.
            val open = _filesOf.value == resourceId
            // A 401 ends the session; an open sheet keeps the sign-in panel.
            if (contents is FilesState.SignIn) {
                // Bumps the files epoch and the send ticket and sets viewer to null, so sibling
                // reads and sends for the old login drop their results. If session.end() then
                // clears the user, the collector finds it equal to viewer and does not reset a
                // second time.
                viewerChanged(null) // void every sibling request for the old token too
                session.end()
                if (open) {
                    // Restores what forgetFiles just cleared, so the open sheet shows the sign-in
                    // panel instead of vanishing.
                    _filesOf.value = resourceId // keep the sign-in panel mounted
                    _files.value = contents
                }
                return@launch
            }
            if (open) {
                _files.value = contents
            }
        }
    }

    /**
     * Fold episode counts from a loaded listing onto its resource in the ready
     * detail. An unknown resource or one of another media changes nothing.
     */
    private fun showCounts(resourceId: String, counts: Map<String, Int>) {
        // An empty map is not folded in, so the resource keeps the counts it already has.
        if (counts.isEmpty()) return
        val current = (_state.value as? State.Ready)?.detail ?: return
        val target = current.resources.firstOrNull { it.id == resourceId }
        // A missing resource gives null, which is unequal to the media id, so this one check
        // rejects both unknown and foreign resources.
        if (target?.mediaId != current.media.id) return // unknown or other media's resource
        val folded = current.resources.map { resource ->
            if (resource.id == resourceId) resource.copy(episodeCounts = counts) else resource
        }
        // A new Ready is published with a copied detail, so collectors of state see the new
        // counts.
        _state.value = State.Ready(current.copy(resources = folded))
    }

    /** Fold the true summary from an opened version back onto its button. */
    private fun showContentSummary(resourceId: String, contents: VersionContents) {
        val current = (_state.value as? State.Ready)?.detail ?: return
        val target = current.resources.firstOrNull { it.id == resourceId }
            ?: return
        if (target.mediaId != current.media.id) return
        // The default name and size from the version lines serve as the fallback inside the
        // summary.
        val lines = versionLines(target, current.media.id)
        val fallback = VersionContentsSummary(lines.defaultName, lines.defaultSize)
        val summary = versionContentsSummary(
            contents,
            current.media.kind,
            target.hasMultipleMedia == true || !target.collection.isNullOrEmpty(),
            fallback,
        ) ?: return
        // A null summary keeps whatever summary was already shown.
        _contentSummaries.value = _contentSummaries.value + (resourceId to summary)
    }

    /** Drop known counts when the version is gone. */
    private fun clearCounts(resourceId: String) {
        val current = (_state.value as? State.Ready)?.detail ?: return
        val target = current.resources.firstOrNull { it.id == resourceId } ?: return
        // Skips the publish when there are no counts to drop, so state is not re-emitted
        // needlessly.
        if (target.mediaId != current.media.id || target.episodeCounts == null) return
        val folded = current.resources.map { resource ->
            if (resource.id == resourceId) resource.copy(episodeCounts = null) else resource
        }
        _state.value = State.Ready(current.copy(resources = folded))
    }

    /** [onSignIn] steers a signed-out tap to the gate — never a dead sheet. */
    fun openReport(onSignIn: () -> Unit) {
        // Blocked while a report is already open for this viewer.
        if (_state.value !is State.Ready || _reportOpen.value) return
        // A signed-out tap goes to sign-in and never opens the sheet.
        if (session.session.value == null) return onSignIn()
        _reportError.value = null
        _reporting.value = true
    }

    fun closeReport() {
        // The sheet cannot be dismissed while a send is in flight; busy must clear first.
        if (!_reporting.value || _reportBusy.value) return
        _reporting.value = false
        _reportError.value = null
        // Re-reads the flag after closing. The read ticket keeps an older answer from overwriting
        // this one.
        readReport() // a failed or abandoned send may still have landed
    }

    fun submitReport(reason: String?, note: String) {
        val media = (_state.value as? State.Ready)?.detail?.media ?: return
        // Sending requires the open sheet, and a second submit during a send is ignored.
        if (!_reporting.value || _reportBusy.value) return
        val trimmed = note.trim()
        // An unknown reason is rejected instead of thrown.
        val validReason = reason?.takeIf { it in titleReportReasons }
        // The note is limited to 500 code points after trimming.
        if (validReason == null || trimmed.codePointCount(0, trimmed.length) > REPORT_NOTE_MAX) {
            _reportError.value = "请选择反馈原因，说明不超过 500 字"
            return
        }
        // The send belongs to the viewer who made it; its outcome may only
        // touch that viewer's state.
        val subject = session.session.value?.user?.id
        // Taking a ticket also voids any earlier send whose completion is still pending.
        val ticket = ++sends
        _reportError.value = null
        _reportBusy.value = true
        viewModelScope.launch {
            val failure =
                try {
                    platform.sendTitleReport(media.id, validReason, trimmed)
                    null
                } catch (e: ApiError) {
                    e
                }
            // Stale ticket: a later reset voided this send — its outcome must not
            // touch the current sheet, pill or session.
            if (ticket != sends) return@launch
            // Busy clears even when the viewer has changed since the send, so the sheet is never
            // left locked.
            _reportBusy.value = false
            if (session.session.value?.user?.id != subject) return@launch
            when {
                failure == null -> {
                    // The send proves a report is open, so a flag read still in flight must not
                    // override true with an older answer.
                    reads++ // void a read still in flight
                    _reportOpen.value = true
                    _reporting.value = false
                    _reportNotice.value = "已收到反馈，谢谢"
                }
                // A 401 ends the session; the collector then resets all report state for the
                // signed-out viewer.
                failure.status == 401 -> session.end()
                else -> _reportError.value = failure.message
            }
        }
    }
}

/*
 * Turns a media detail into the left pane's version rows. A series gets its own versions and a
 * film gets the filter-narrowed groups, and each row carries coverage, tags, size and a
 * sponsorship flag. Report notes are also capped at a fixed length here.
 */
const val REPORT_NOTE_MAX = 500

/** Caps a report note at [REPORT_NOTE_MAX] characters. */
fun capNote(text: String): String = capChars(text, REPORT_NOTE_MAX)

/**
 * The left pane's version rows: a single unlabelled group for a TV series, the
 * filter-narrowed groups for a film. Coverage text is filled in only for a
 * series with a chosen [season]; each group's label lands on its first row only.
 */
fun versionRows(
    detail: MediaDetail,
    season: Int?,
    filter: VersionFilter = VersionFilter.all,
): List<VersionRow> {
    val resources = detail.resources
    val mediaId = detail.media.id
    // Coverage needs both a series and a chosen season, so this flag guarantees the season!! below
    // never throws.
    val inSeries = detail.media.kind == "tv" && season != null
    // TV: one unlabelled list of the series' versions. Films: groups narrowed
    // by the active filter.
    val groups = if (detail.media.kind == "tv") {
        listOf("" to seriesVersions(detail, season))
    } else {
        filteredFilmGroups(resources, filter)
    }
    // The episode count comes from the season tab whose number equals season; with no season or no
    // matching tab it is 0.
    val episodeCount = seasonTabs(detail.seasons, resources, mediaId)
        .firstOrNull { it.number == season }?.episodeCount ?: 0
    // The index restarts in each group, so with groups A (3 rows) and B (2 rows) only row 0 of A
    // and row 0 of B get their group's label.
    return groups.flatMap { (label, group) ->
        group.mapIndexed { index, resource ->
            VersionRow(
                resource = resource,
                coverage = if (inSeries) {
                    coverageText(resource, mediaId, season!!, episodeCount)
                } else {
                    ""
                },
                tags = detailTags(resource),
                size = sizeText(resource),
                pack = !resource.collection.isNullOrEmpty(),
                group = if (index == 0) label else "",
            )
        }
    }
}
