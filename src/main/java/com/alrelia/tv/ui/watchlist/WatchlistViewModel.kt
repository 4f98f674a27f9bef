/*
 * Backs the watchlist screen by turning the store's live list into grouped display state and by
 * tracking load errors, an edit mode and a multi-selection for batch removal. Every exposed flow
 * is started eagerly in viewModelScope with an initial value computed at construction, so each has
 * a current value before its first emission. Chosen ids live in a private set, and the public
 * selection is that set intersected with the current list, so list changes shrink what is shown
 * without touching the raw set. startEditing opens a fresh selection, pick toggles ids, and
 * removePicked sends one request; success closes editing, while failure keeps it open with a
 * notice.
 */
package com.alrelia.tv.ui.watchlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Watchlist
import com.alrelia.tv.core.display.WatchGroups
import com.alrelia.tv.core.display.groupWatchlist
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.transfer.TransferEntry
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State for the watchlist screen.
 *
 * Editing selects several shows and removes them together. The picked ids are
 * cleared when editing ends or a removal succeeds, and re-checked against the live
 * list so one that is no longer listed is never submitted.
 */
class WatchlistViewModel(
    platform: Platform,
    private val watch: WatchStore,
    private val session: AppSession,
) : ViewModel() {
    val entry = TransferEntry(platform, viewModelScope)

    /**
     * The initial value is grouped from the store's current list, so the screen has groups before
     * any emission; a null list gives null groups rather than empty ones.
     */
    val groups: StateFlow<WatchGroups?> =
        watch.list.map { group(it) }.stateIn(
            viewModelScope, SharingStarted.Eagerly,
            group(watch.list.value))
    /**
     * True exactly when a session object exists, whatever user it holds.
     */
    val signedIn: StateFlow<Boolean> = session.session.map { it != null }.stateIn(
        viewModelScope, SharingStarted.Eagerly, session.session.value != null)

    /**
     * Null once a load succeeds or before any load has finished.
     */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()
    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing.asStateFlow()
    private val _picked = MutableStateFlow<Set<String>>(emptySet())

    /** The chosen ids that are still in the list, which is all a removal submits. */
    val picked: StateFlow<Set<String>> = combine(_picked, watch.list, ::stillListed)
        .stateIn(viewModelScope, SharingStarted.Eagerly, stillListed(emptySet(), watch.list.value))

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** Remembered focus inside the list. */
    val focus = FocusMemory()

    /**
     * Id of the user the remembered focus belongs to; the focus is cleared
     * whenever the signed-in user changes.
     */
    var viewer: String? = session.session.value?.user?.id

    init {
        // Signing out ends editing and drops the selection.
        viewModelScope.launch { signedIn.collect { if (!it) cancelEditing() } }
        viewModelScope.launch {
            // Comparing with viewer means the first emission, equal to the id read at
            // construction, leaves focus alone; only a real switch, including signing out to null,
            // clears it.
            session.session.map { it?.user?.id }.distinctUntilChanged().collect { user ->
                if (user == viewer) return@collect
                viewer = user
                focus.key = null
            }
        }
    }

    private fun group(list: Watchlist?): WatchGroups? = list?.let { groupWatchlist(it.items) }

    /** Keeps only the ids in [p] that are still in [list]. */
    private fun stillListed(p: Set<String>, list: Watchlist?): Set<String> {
        // A null list counts as empty, so every pick is dropped. Example: picks {a, b} against
        // items a and c give {a}.
        val listed = list?.items?.map { it.media.id }?.toSet() ?: emptySet()
        return p.filter { it in listed }.toSet()
    }

    /** Starts the load. */
    fun load() {
        viewModelScope.launch {
            try {
                watch.refresh()
                _loadError.value = null
            } catch (e: ApiError) {
                // The server's message is shown when it has one, otherwise the same fallback text
                // as a network failure.
                _loadError.value = e.message ?: "暂时无法读取想看"
            } catch (e: IOException) {
                _loadError.value = "暂时无法读取想看"
            }
        }
    }

    fun startEditing() {
        _picked.value = emptySet()   // choose again, never from an old nomination
        _notice.value = null
        _editing.value = true
    }

    fun cancelEditing() {
        _editing.value = false
        _picked.value = emptySet()
        _notice.value = null
    }

    fun pick(mediaId: String) {
        val value = _picked.value
        // Picking the same id twice removes it again.
        _picked.value = if (mediaId in value) value - mediaId else value + mediaId
    }

    /** Removes the chosen shows in one request. */
    fun removePicked() {
        // Filters the raw set against the list at call time, so the request matches what is listed
        // now; with nothing left no request is sent and state is unchanged.
        val ids = stillListed(_picked.value, watch.list.value).toList()   // only what is still listed
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                watch.remove(ids)
                // Runs only after the store call returns without throwing, and also clears the
                // picks and notice.
                cancelEditing()
            } catch (e: ApiError) { failed(ids) } catch (e: IOException) { failed(ids) }
        }
    }

    /**
     * After a failed removal, keeps the picks that are still listed and shows a
     * notice; editing stays open.
     */
    private fun failed(ids: List<String>) {
        // The list is read again after the failed call, so ids the store dropped meanwhile are not
        // re-picked.
        val listed = watch.list.value?.items?.mapTo(mutableSetOf()) { it.media.id }.orEmpty()
        _picked.value = ids.filter { it in listed }.toSet()
        _notice.value = "移除失败，请重试"
    }

    /** Reloads the session; failures are ignored. */
    fun left() {
        viewModelScope.launch {
            // Only API and I/O failures are swallowed; any other exception still escapes the
            // coroutine.
            try { session.reload() } catch (_: ApiError) { } catch (_: IOException) { }
        }
    }
}
