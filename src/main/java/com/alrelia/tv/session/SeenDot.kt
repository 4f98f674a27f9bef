/*
 * A badge dot that lights while the signed-in user has a reply newer than the mark this device
 * saved for them. The dot recomputes whenever the session changes or a new mark is saved; reading
 * and saving the mark run on io.
 */
package com.alrelia.tv.session

import com.alrelia.tv.core.api.Session
import com.alrelia.tv.core.display.unreadReply
import com.alrelia.tv.store.LocalStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 未读回复红点：已登录且回复时间晚于本机记下的已看标记时亮起。
 */
class SeenDot private constructor(
    private val session: AppSession,
    private val store: LocalStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val replyAt: (Session) -> Long,
    private val seen: (LocalStore, String) -> Long,
    private val save: (LocalStore, String, Long) -> Unit,
) {
    /** Bumped after every saved mark, so the dot reads the store again. */
    private val saves = MutableStateFlow(0)

    val dot: StateFlow<Boolean> = combine(session.session, saves) { current, _ ->
        current != null &&
            unreadReply(replyAt(current), withContext(io) { seen(store, current.user.id) })
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Records that the signed-in user has seen replies up to [at]. */
    fun markSeen(at: Long) {
        val userId = session.session.value?.user?.id ?: return
        scope.launch(io) {
            save(store, userId, at)
            saves.update { it + 1 }
        }
    }

    companion object {
        /** The dot for replies to the user's reports. */
        fun reports(session: AppSession, store: LocalStore, scope: CoroutineScope, io: CoroutineDispatcher) =
            SeenDot(
                session, store, scope, io,
                Session::reportReplyAt, LocalStore::reportsSeen, LocalStore::saveReportsSeen,
            )

        /** The dot for replies to the user's wishes. */
        fun wishes(session: AppSession, store: LocalStore, scope: CoroutineScope, io: CoroutineDispatcher) =
            SeenDot(
                session, store, scope, io,
                Session::wishReplyAt, LocalStore::wishesSeen, LocalStore::saveWishesSeen,
            )
    }
}
