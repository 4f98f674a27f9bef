/*
 * Holds the search screen's state as flows: the typed line, the search results, recent searches
 * and a short hot list. Every edit goes through set, which cancels any pending search and, for a
 * non-empty query, starts a new one after a 300 ms pause; retry skips that pause. A search first
 * tries the initials form when the query is one, then falls back to a word search. The hot list
 * loads once at construction, and shown reloads it only after a failure. Recent searches come from
 * the store, and the store's returned list is published after each change.
 */
package com.alrelia.tv.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.SearchResult
import com.alrelia.tv.core.display.SearchQuery
import com.alrelia.tv.core.display.searchQuery
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.components.FocusMemory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** How many hot titles are shown. */
internal const val HOT_COUNT = 10

/** True when the search found no people and no available or unavailable titles. */
fun SearchResult.isEmpty(): Boolean = people.isEmpty() && available.items.isEmpty() && unavailable.isEmpty()

/**
 * State of the search screen: the typed input, the results for it, recent searches
 * and the hot list shown before anything is typed.
 */
class SearchViewModel(
    private val platform: Platform,
    private val store: LocalStore,
    /** Loads the hot list shown before anything is typed. */
    private val hotList: suspend () -> List<Media>,
) : ViewModel() {

    /**
     * Only one state is held at a time; Ready keeps the query alongside its result so opened can
     * later store the text actually searched.
     */
    sealed interface Results {
        /** Nothing searched yet, or the query is empty. */
        data object Idle : Results
        data object Loading : Results
        /** [query] is the query that produced [result]. */
        data class Ready(val result: SearchResult, val query: SearchQuery) : Results
        data class Failed(val message: String) : Results
    }

    /** One frame of the screen: the values of [input], [results], [recent] and [hot] together. */
    data class SearchUi(val input: String, val results: Results, val recent: List<String>, val hot: List<Media>)

    private val _input = MutableStateFlow("")
    /** What has been typed so far. */
    val input = _input.asStateFlow()

    private val _results = MutableStateFlow<Results>(Results.Idle)
    val results = _results.asStateFlow()

    /**
     * Read from the store once at construction, then replaced only by rememberSearch or
     * clearRecent.
     */
    private val _recent = MutableStateFlow(store.recentSearches())
    val recent = _recent.asStateFlow()

    /** Hot titles, shown before anything is typed. */
    private val _hot = MutableStateFlow<List<Media>>(emptyList())
    val hot = _hot.asStateFlow()

    /** The hot list load, kept so [shown] can tell whether it is still running. */
    private var hotJob: Job? = null
    /**
     * Set only by a caught load failure and reset at the start of every load, so a reload in
     * progress never looks failed.
     */
    private var hotFailed: Boolean = false

    /** Remembered focus for the search screen. */
    val focus = FocusMemory()

    /**
     * The one debounced or running search; replacing it cancels the previous one so only the
     * latest input can publish results.
     */
    private var job: Job? = null

    init { loadHot() }

    /**
     * Errors other than ApiError and IOException are not caught here, so they leave hotFailed
     * false.
     */
    private fun loadHot() {
        hotFailed = false
        hotJob = viewModelScope.launch {
            try { _hot.value = hotList().take(HOT_COUNT) }
            // The page works without the hot list; a failure is only noted so [shown] can retry it.
            catch (_: com.alrelia.tv.core.api.ApiError) { hotFailed = true }
            catch (_: java.io.IOException) { hotFailed = true }
        }
    }

    /** Called each time the page is shown. Reloads the hot list if it failed and is not loading already. */
    fun shown() {
        // Requires both a recorded failure and no active load, so repeated calls while a retry
        // runs start nothing new.
        if (hotFailed && (hotJob == null || hotJob?.isActive != true)) loadHot()
    }

    /** Appends a typed character. */
    fun type(key: Char) = set(_input.value + key)

    /** Removes the last character. */
    fun delete() = set(_input.value.dropLast(1))

    /** Empties the line and, with it, the results. */
    fun clear() = set("")

    /** Sets the whole line at once. */
    fun replace(text: String) = set(text)

    private fun set(text: String) {
        // Skipping unchanged text keeps a pending search from being cancelled and restarted for
        // nothing.
        if (text == _input.value) return
        _input.value = text
        job?.cancel()
        // An empty query shows Idle at once, with no delay and no network call.
        if (searchQuery(text) == SearchQuery.Empty) {
            job = null
            _results.value = Results.Idle
            return
        }
        // Waits for typing to pause before searching.
        job = viewModelScope.launch { delay(300L); run() }
    }

    /** Searches the current input again, e.g. after a failure. */
    fun retry() {
        if (searchQuery(_input.value) == SearchQuery.Empty) return
        job?.cancel()
        job = viewModelScope.launch { run() }
    }

    /**
     * Reads the input when it runs, after the delay, not when it was scheduled.
     */
    private suspend fun run() {
        val text = _input.value.trim()
        val query = searchQuery(text)
        // Earlier results stay on screen while a new search runs.
        if (_results.value !is Results.Ready) _results.value = Results.Loading

        val settled = try {
            when (query) {
                // Nothing is published for an empty query.
                SearchQuery.Empty -> return
                is SearchQuery.Words -> Results.Ready(platform.search(query.q), query)
                is SearchQuery.Initials -> {
                    // For example, if the initials match nothing, the same trimmed text is
                    // searched as words and tagged Words, so opened remembers that text rather
                    // than the code.
                    val matched = platform.searchInitials(query.code)
                    if (!matched.isEmpty()) {
                        Results.Ready(matched, query)
                    } else {
                        // Nothing matched the initials: the same text is searched as words instead.
                        val words = SearchQuery.Words(text)
                        Results.Ready(platform.search(text), words)
                    }
                }
            }
        } catch (e: com.alrelia.tv.core.api.ApiError) {
            // A fixed fallback text is used when the error carries no message.
            Results.Failed(e.message ?: "搜索失败")
        }
        // A search cancelled while waiting on the platform throws here, so a stale result never
        // replaces a newer one.
        coroutineContext.ensureActive()
        _results.value = settled
    }

    /** Remembers the query that produced the shown results as a recent search. */
    fun opened() {
        // Initials queries are remembered by their code and word queries by their text; any state
        // other than Ready stores nothing.
        val remembered = when (val r = _results.value) {
            is Results.Ready -> when (val q = r.query) {
                is SearchQuery.Initials -> q.code
                is SearchQuery.Words -> q.q
                SearchQuery.Empty -> return
            }
            else -> return
        }
        _recent.value = store.rememberSearch(remembered)
    }

    fun clearRecent() {
        // The store is cleared first, then the flow is emptied to match it.
        store.clearSearches()
        _recent.value = emptyList()
    }
}
