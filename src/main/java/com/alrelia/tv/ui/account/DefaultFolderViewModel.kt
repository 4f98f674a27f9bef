/*
 * Lets the signed-in user browse their netdisk folders and save one as the default transfer
 * target, stored in LocalStore under the account id. load looks up the account, then opens on the
 * saved path or the root. open, up, retry and more each cancel the running job before starting a
 * new listing. list fetches a page, swaps in the server's breadcrumbs and appends the new items.
 * setHere and clearDefault write to the store and judge success by reading the value back.
 */
package com.alrelia.tv.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.core.netdisk.Directory
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Profile
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.transfer.ROOT
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The folder picker for the default transfer target. [current] is the stored
 * default — null means the root; [path] is where the picker is
 * looking right now.
 */
class DefaultFolderViewModel(
    private val netdisk: Netdisk,
    private val store: LocalStore,
) : ViewModel() {

    /**
     * checking stays true until the account lookup ends; path always holds at least ROOT.
     */
    data class State(
        val checking: Boolean = true,
        val account: Profile? = null,
        /** Saved default; null = the root. */
        val current: List<Crumb>? = null,
        /** A missing saved default or a failed save. */
        val notice: String? = null,
        val path: List<Crumb> = listOf(ROOT),
        val items: List<Directory> = emptyList(),
        val hasMore: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The one listing coroutine; every entry point cancels it before launching another, so a stale
     * page does not overwrite a newer path.
     */
    private var job: Job? = null

    /**
     * The saved default being opened, so the first listing can say
     * that it has gone missing. Null once the page has landed.
     */
    private var opening: Crumb? = null

    /**
     * Open on the signed-in account's saved default, or on the root
     * when there is none.
     */
    fun load() {
        // Resetting to State() puts checking back to true while the account is looked up again.
        job?.cancel()
        opening = null
        _state.value = State()
        job = viewModelScope.launch {
            val account = try {
                netdisk.account()
            } catch (e: NetdiskException) {
                // The account stays null here, so retry goes back through load.
                _state.value = State(checking = false, error = e.message.orEmpty())
                return@launch
            }
            if (account == null) {
                // With no signed-in account nothing is listed and every other action returns
                // early.
                _state.value = State(checking = false)
                return@launch
            }
            val saved = store.defaultTarget(account.id)
            val path = saved ?: listOf(ROOT)
            // Only a saved default other than the root can go missing.
            val target = when (saved?.last()?.id) {
                null, ROOT.id -> null
                else -> saved?.last()
            }
            opening = target
            _state.value = State(
                checking = false,
                account = account,
                current = saved,
                path = path,
                loading = true,
            )
            // The first page runs inside the same job, so a later cancel also stops it.
            list(path, offset = 0L, before = emptyList())
        }
    }

    fun open(path: List<Crumb>) {
        // An empty path would make path.last() in list throw.
        if (_state.value.account == null || path.isEmpty()) return
        opening = null
        // Clearing opening means ordinary navigation never raises the missing-default notice.
        show(path, _state.value.copy(notice = null))
    }

    /** Reload the current path, or start over when there is no account. */
    fun retry() {
        val s = _state.value
        if (s.account == null) load() else show(s.path, s)
    }

    private fun show(path: List<Crumb>, base: State) {
        job?.cancel()
        _state.value = base.copy(
            path = path,
            items = emptyList(),
            hasMore = false,
            loading = true,
            error = null,
        )
        job = viewModelScope.launch { list(path, offset = 0L, before = emptyList()) }
    }

    fun up(): Boolean {
        val path = _state.value.path
        // A path of size 1 is the root; false tells the caller nothing changed.
        if (path.size <= 1) return false
        open(path.dropLast(1))
        return true
    }

    fun more() {
        val s = _state.value
        // Paging is blocked after an error, while a page is loading, or when the server reported
        // no more.
        if (s.account == null || !s.hasMore || s.loading || s.error != null) return
        job?.cancel()
        _state.value = s.copy(loading = true)
        // The offset is the count already shown; with 50 items the next request starts at 50 and
        // its page is appended after them.
        job = viewModelScope.launch { list(s.path, offset = s.items.size.toLong(), before = s.items) }
    }

    /** Falls back to the requested path when breadcrumbs come back empty. */
    private suspend fun list(path: List<Crumb>, offset: Long, before: List<Directory>) {
        val target = path.last()
        try {
            val page = netdisk.directories(target.id, offset)
            var resolved = path
            if (page.path.isNotEmpty()) {
                // Server breadcrumbs win; they are rebuilt to start with ROOT, and any root crumb
                // inside them is dropped so it appears once.
                resolved = listOf(ROOT) + page.path.filter { it.id != ROOT.id }
            }
            // The saved default is missing when listing it landed on another folder.
            val missing = opening?.let { o -> o.id == target.id && resolved.last().id != o.id } == true
            opening = null
            val value = _state.value
            _state.value = value.copy(
                path = resolved,
                notice = if (missing) DEFAULT_MISSING else value.notice,
                items = before + page.items.filter { added -> before.none { it.id == added.id } },
                hasMore = page.hasMore,
                loading = false,
                error = null,
            )
        } catch (e: NetdiskException) {
            // Path and items are kept, so retry relists the same path.
            _state.value = _state.value.copy(loading = false, error = e.message.orEmpty())
        }
    }

    /** Save the current path as this account's default. */
    fun setHere(): Boolean {
        val s = _state.value
        val account = s.account ?: return false
        // Refused while a path's first page is loading, but allowed while more is adding to an
        // existing list.
        if (s.error != null || s.loading && s.items.isEmpty()) return false
        store.saveDefaultTarget(account.id, s.path)
        // Report what the store reads back, not the write call.
        val saved = store.defaultTarget(account.id) == s.path
        _state.value = if (saved) s.copy(current = s.path, notice = null)
            else s.copy(notice = NOT_SAVED)
        return saved
    }

    /** Back to the root as this account's default. */
    fun clearDefault(): Boolean {
        val s = _state.value
        val account = s.account ?: return false
        store.clearDefaultTarget(account.id)
        // Report what the store reads back, as setHere does.
        val cleared = store.defaultTarget(account.id) == null
        _state.value = if (cleared) s.copy(current = null, notice = null)
            else s.copy(notice = NOT_SAVED)
        return cleared
    }
}
