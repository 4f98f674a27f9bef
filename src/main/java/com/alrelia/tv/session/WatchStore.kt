/*
 * Keeps one cached watch list per signed-in user, plus the new-episode count derived from it, and
 * shares both through two state flows. Every write goes through refresh or edit into publish under
 * one lock. There, the list's tagged owner is checked against the current session, so a list
 * fetched or edited for one user never survives a switch to another. Toggle, remove and markSeen
 * change or plan the local list, then send the request on the store's scope and wait for it; a
 * refusal undoes the local edit, and a 401 ends the session.
 */
package com.alrelia.tv.session

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.WatchItem
import com.alrelia.tv.core.api.Watchlist
import com.alrelia.tv.core.display.updateCount
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The current user's watch list as a reactive store. Every reader sees the same
 * [list], so a mutation is visible everywhere at once, and a session change
 * re-checks the cached list's owner in one place.
 *
 * Mutations are optimistic: change locally at once, send, confirm — or undo on
 * refusal; so the icon never lags a round-trip, and a refusal reports a reason.
 *
 * Sends run on [scope], not on the caller's coroutine, so a cancelled caller only
 * stops waiting; the request and any rollback still finish.
 */
class WatchStore(
    private val platform: Platform,
    private val session: AppSession,
    private val scope: CoroutineScope,
) {
    // Guards every write to [owner], [_list] and [_updates].
    private val lock = Any()
    /**
     * Id of the user the cached list was fetched for. Only publish writes it, and edit refuses to
     * change a list whose owner differs from the caller's user.
     */
    private var owner: String? = null
    private val _list = MutableStateFlow<Watchlist?>(null)
    private val _updates = MutableStateFlow(0)
    val list: StateFlow<Watchlist?> = _list.asStateFlow()

    /** New episodes among tracked items. */
    val updates: StateFlow<Int> = _updates.asStateFlow()

    init {
        // Any session change re-checks who owns the cached list.
        scope.launch {
            // A StateFlow hands its current value to a new collector, so this runs publish once at
            // start; every later session value, whether a sign-in or a sign-out, rechecks
            // ownership.
            session.session.collect {
                synchronized(lock) { publish(null) }
            }
        }
    }

    /**
     * Single publisher for [list] and [updates]; call only under [lock]. [next]
     * pairs a list with the user it was fetched for and is applied only while that
     * user is still signed in. Otherwise a cache owned by another user is dropped.
     * Every call republishes the derived count, so a list can never land without
     * its badge count.
     */
    private fun publish(next: Pair<String, Watchlist?>?) {
        // The id is read once, so both branches and the count use the same session value. The
        // count comes from updateCount over the loaded items; with no list it falls back to the
        // session's watchlistUpdates, and to 0 when signed out.
        val current = session.session.value
        val id = current?.user?.id
        // Traced: owner "a", and a result for "a" arrives after "b" signed in. The first branch
        // fails on the id, and the second sees "a" differs from "b" and drops the list. With no
        // result and a matching owner, neither branch fires and only the count is recomputed.
        when {
            // A result for the current user: publish it and tag ownership.
            next != null && next.first == id -> {
                owner = next.first
                _list.value = next.second
            }
            // The cache belongs to someone else (or nobody is signed in): drop it.
            owner != id -> {
                owner = null
                _list.value = null
            }
        }
        // The session's count is only used until a list is loaded.
        _updates.value = _list.value?.let { updateCount(it.items) } ?: current?.watchlistUpdates ?: 0
    }

    /** Current signed-in user's id, read once (null when signed out). */
    private fun userId(): String? = session.session.value?.user?.id

    /**
     * Fetch the current user's watch list. A 401 ends the session and drops the
     * cache; other failures propagate to the caller.
     */
    @Throws(ApiError::class)
    suspend fun refresh() {
        // The user is captured before the request, so the result is tagged with whoever asked; if
        // the session changes while the fetch is in flight, publish discards it.
        val who = userId()
        if (who == null) {
            // No account to confirm a list for: drop the cache (see publish).
            synchronized(lock) { publish(null) }
            return
        }
        val fetched = try {
            platform.watchlist()
        } catch (e: ApiError) {
            // Only a 401 is absorbed; any other ApiError, and any other exception from the call,
            // reaches the caller with the cache untouched.
            if (e.status != 401) throw e
            session.end()
            synchronized(lock) { publish(null) }
            return
        }
        synchronized(lock) { publish(who to fetched) }
    }

    /** Is [mediaId] watched by the current list? */
    fun isWatched(mediaId: String): Boolean =
        list.value?.items?.any { it.media.id == mediaId } == true

    /**
     * Watch or unwatch [media] for the current user. Suspends until the server
     * answers, so the caller can branch on the outcome; [WatchToggle.Failed]
     * carries the viewer-facing reason.
     */
    suspend fun toggle(media: Media): WatchToggle {
        // A signed-out caller gets NeedSignIn with no local change and no request.
        val who = userId() ?: return WatchToggle.NeedSignIn
        // Load the list first so the state read below is trustworthy. A failed load
        // is tolerated; a sign-out while loading shows up as the user no longer
        // matching [who].
        if (list.value == null) {
            try {
                refresh()
            } catch (_: ApiError) {
            } catch (_: IOException) {
            }
        }
        // Checked again because the session can change while refresh suspends.
        if (userId() != who) return WatchToggle.NeedSignIn

        val wasWatched = isWatched(media.id)

        // Optimistic edit. The removed item and its position are hoisted out of the
        // lambda so a refusal can put it back.
        var removed: WatchItem? = null
        // removed stays null when the edit lambda never runs, because no list is loaded or the
        // owner no longer matches.
        var removedAt = 0
        if (wasWatched) {
            edit(who) { l ->
                removedAt = l.items.indexOfFirst { it.media.id == media.id }
                // indexOfFirst gives -1 when the item is already gone, and getOrNull(-1) then
                // leaves removed null.
                removed = l.items.getOrNull(removedAt)
                l.copy(items = l.items.filter { it.media.id != media.id })
            }
        } else {
            // A new item goes to the front, stamped with the current time in seconds.
            edit(who) { l ->
                l.copy(items = listOf(
                    WatchItem(media, System.currentTimeMillis() / 1000),
                ) + l.items)
            }
        }
        // The confirm+rollback runs on [scope]; `.await()` suspends the caller
        // until it lands, and cancelling the caller drops only the wait.
        return scope.async { sendToggle(who, media, wasWatched, removed, removedAt) }.await()
    }

    /**
     * The server call and any rollback happen here, on scope, so they complete even if the toggle
     * caller is cancelled; the returned value is what toggle hands back.
     */
    private suspend fun sendToggle(
        who: String,
        media: Media,
        wasWatched: Boolean,
        removed: WatchItem?,
        removedAt: Int,
    ): WatchToggle = try {
        if (wasWatched) {
            platform.removeWatch(media.id)
            WatchToggle.Removed
        } else {
            val result = platform.addWatch(media.id)
            // The server decides; reflect it.
            WatchToggle.Added(result.requested, result.requestCount)
        }
    } catch (e: ApiError) {
        // Roll back the optimistic edit, then map the refusal to a result.
        undo(who, media, removed, removedAt)
        // The rollback runs first; once the session ends, the session collector drops the list
        // anyway.
        if (e.status == 401) {
            session.end()
            WatchToggle.NeedSignIn
        } else {
            when {
                // The cap gets its own message; the rest share the generic retry line.
                e.status == 409 && e.code == "watchlist_full" ->
                    WatchToggle.Failed("想看最多收藏 500 部")
                else -> WatchToggle.Failed("操作失败，请重试")
            }
        }
    } catch (_: IOException) {
        // Transport failure: roll back.
        undo(who, media, removed, removedAt)
        WatchToggle.Failed("操作失败，请重试")
    }

    /**
     * Reverses either direction of toggle's optimistic edit, always through edit, so it is skipped
     * for another user's list or a missing one.
     */
    private fun undo(who: String, media: Media, removed: WatchItem?, removedAt: Int) {
        // An unwatch is reversed by reinserting the saved item at its old index, clamped to the
        // current size: saved at 5 with 3 items left, it goes in at 3, the end. If the item is
        // already present again, for example after a refresh, the list is kept to avoid a
        // duplicate.
        if (removed != null) {
            edit(who) { l ->
                if (l.items.any { it.media.id == media.id }) l
                else l.copy(items = l.items.toMutableList()
                    .apply { add(removedAt.coerceIn(0, size), removed) })
            }
        } else {
            // A watch is reversed by filtering the media id back out.
            edit(who) { l -> l.copy(items = l.items.filter { it.media.id != media.id }) }
        }
    }

    /**
     * Remove several items, one after another. The first failure stops the rest
     * and is rethrown; a 401 also ends the session.
     */
    suspend fun remove(ids: List<String>) {
        // When signed out, nothing is sent and nothing is thrown.
        val who = userId() ?: return
        // The removals run on [scope] and hand the failure back as a value, so a
        // cancelled caller does not stop them midway.
        val failure = scope.async {
            try {
                // Removals before the failing id stay applied locally and on the server; ids after
                // it are never sent.
                removeAll(who, ids)
                null
            } catch (e: ApiError) {
                e
            }
        }.await()
        failure?.let { throw it }
    }

    @Throws(ApiError::class)
    private suspend fun removeAll(who: String, ids: List<String>) {
        for (id in ids) {
            try {
                platform.removeWatch(id)
            } catch (e: ApiError) {
                // A 401 ends the session before the error is rethrown to remove.
                if (e.status == 401) session.end()
                throw e
            }
            // Each confirmed removal is applied on its own, under the ownership guard.
            edit(who) { l -> l.copy(items = l.items.filter { it.media.id != id }) }
        }
    }

    /** Clear one item's new-episode mark. */
    suspend fun markSeen(mediaId: String) {
        val who = userId() ?: return
        // Nothing to clear — skip the round-trip.
        val item = list.value?.items?.firstOrNull { it.media.id == mediaId } ?: return
        // An item not in the loaded list, or one with no update mark, needs no request.
        if (item.update == null) return
        // Sent on [scope], like remove().
        scope.async { sendSeen(who, mediaId) }.await()
    }

    private suspend fun sendSeen(who: String, mediaId: String) {
        try {
            platform.seenWatch(mediaId)
        } catch (e: ApiError) {
            // Failures are swallowed: a 401 still ends the session, but markSeen never throws
            // ApiError or IOException.
            if (e.status == 401) session.end()
            return
        } catch (_: IOException) {
            // Best-effort: the indicator simply stays.
            return
        }
        // The mark is cleared only after the server accepts, and only on a list still owned by
        // who.
        edit(who) { l ->
            l.copy(items = l.items.map { if (it.media.id == mediaId) it.copy(update = null) else it })
        }
    }

    // Applies [change] only while the cached list belongs to [forUser].
    private fun edit(forUser: String, change: (Watchlist) -> Watchlist) {
        // Reading, changing and publishing under one lock means two edits cannot both start from
        // the same old list and overwrite each other.
        synchronized(lock) {
            // With no list loaded there is nothing to edit, so optimistic changes are skipped
            // rather than building a list from scratch.
            val current = _list.value ?: return
            // A mismatch means the list now belongs to another user or to nobody.
            if (owner != forUser) return
            publish(forUser to change(current))
        }
    }
}
