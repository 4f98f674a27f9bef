/*
 * Drives the wish-request screen for whoever is signed in. load fetches that user's list into
 * state, submit posts a new wish and puts it at the top on success, and a collector in init resets
 * everything when the signed-in user id changes. Each request is tagged with a counter, loads or
 * sends, and its result is applied only if that counter still matches and the user id is
 * unchanged. forget cancels in-flight work simply by bumping both counters. A 401 from either call
 * ends the session.
 */
package com.alrelia.tv.ui.wishes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Wish
import com.alrelia.tv.core.display.capChars
import com.alrelia.tv.core.display.WISH_NOTE_MAX
import com.alrelia.tv.core.display.WISH_TITLE_MAX
import com.alrelia.tv.core.display.wishFull
import com.alrelia.tv.core.display.wishSeenAfter
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.SeenDot
import com.alrelia.tv.ui.components.FocusMemory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Confirmation text for a sent wish, promising the outcome appears on this page. */
public const val WISH_SENT: String = "已收到求片，处理后会在这里告诉你"

/**
 * 求片页：当前身份的求片列表、提交输入与提示。
 * state: Loading / Ready(items, open) / SignedOut / Failed(message)；
 * 提交成功后把新求片插到第一行。
 */
class WishesViewModel(
    private val platform: Platform,
    private val session: AppSession,
    private val wishDot: SeenDot,
) : ViewModel() {
    fun setTitle(v: String) {
        // Input is capped with capChars(100) before it reaches state, so the title flow never
        // holds the uncapped text.
        _title.value = capChars(v, WISH_TITLE_MAX)
    }

    fun setNote(v: String) {
        _note.value = capChars(v, WISH_NOTE_MAX)
    }

    /**
     * 拉取当前身份的求片列表；身份与上次不同时先复位界面。
     */
    fun load() {
        val who = session.session.value?.user?.id
        // Comparing against viewer catches a user change even before the init collector sees it,
        // so the old list and form are cleared first.
        if (who != viewer) forget(who)
        // The counter is bumped before the signed-out check, so signing out also invalidates any
        // earlier load still in flight.
        val mine = ++loads
        if (who == null) {
            reading = false
            _state.value = State.SignedOut
            return
        }
        // 已有列表时静默刷新，否则显示加载中。
        if (_state.value !is State.Ready) _state.value = State.Loading
        reading = true
        viewModelScope.launch {
            val mw =
                try {
                    platform.myWishes()
                } catch (e: ApiError) {
                    // A stale error is dropped without touching reading, because the newer load
                    // now owns that flag.
                    if (!current(mine, who)) return@launch
                    reading = false
                    when {
                        // 会话过期：结束会话并回到未登录
                        e.status == HTTP_UNAUTHORIZED -> {
                            session.end()
                            say(null)
                            _state.value = State.SignedOut
                        }
                        // 已有列表只提示不抹掉
                        _state.value is State.Ready -> say(e.message ?: "", fromRead = true)
                        else -> _state.value = State.Failed(e.message ?: "")
                    }
                    return@launch
                }
            // 已有更新的读取或已换身份：丢弃这次结果
            if (!current(mine, who)) return@launch
            reading = false
            // 清掉上次读取失败留下的提示
            if (noticeFromRead) say(null)
            _state.value = State.Ready(mw.items, mw.open)
            // 列表已展示：标记求片回复为已看过
            wishDot.markSeen(wishSeenAfter(mw.items, session.session.value?.wishReplyAt ?: 0L))
        }
    }

    /**
     * 提交求片：需 VIP 有效、没有在飞的提交、开放求片未满且标题非空。
     */
    fun submit() {
        val who = session.session.value ?: return
        if (!who.vip.active) return
        if (_sending.value) return
        // When no Ready list exists, open is taken as 0 for the wishFull check.
        if (wishFull((_state.value as? State.Ready)?.open ?: 0)) return
        val title = _title.value.trim()
        if (title.isEmpty()) return
        val note = _note.value.trim()
        val uid = who.user.id
        // This marks the submit as the latest one; answered compares against this number later.
        val mine = ++sends
        _error.value = null
        say(null)
        _sending.value = true
        viewModelScope.launch {
            val wish =
                try {
                    platform.sendWish(title, note)
                } catch (e: ApiError) {
                    // The refusal is shown only if this is still the latest submit and the same
                    // user is signed in.
                    if (answered(mine, uid)) refused(e)
                    return@launch
                }
            if (!answered(mine, uid)) return@launch
            taken(wish)
        }
    }

    /** 是最新一次提交时结束发送状态，并判断身份是否未变。 */
    private fun answered(
        mine: Int,
        uid: String?,
    ): Boolean {
        // An older submit returns here without clearing sending, because a newer submit owns that
        // flag.
        if (mine != sends) return false
        _sending.value = false
        return session.session.value?.user?.id == uid
    }

    private fun taken(wish: Wish) {
        _title.value = ""
        _note.value = ""
        say(WISH_SENT)
        // 已有列表且不含这条时插到第一行；尚无列表或仍在读取时重取。
        val cur = _state.value
        // A wish whose id is already in the list is not added again. On insert, open rises by one,
        // so open=2 becomes 3.
        val changed = cur !is State.Ready || cur.items.none { it.id == wish.id }
        if (cur is State.Ready && changed) {
            _state.value = State.Ready(listOf(wish) + cur.items, cur.open + 1)
        }
        // While a load is still running, its result could lack the new wish. Calling load again
        // bumps loads, so that stale result is discarded and a fresh list is fetched.
        if (cur !is State.Ready || reading) load()
    }

    private fun refused(e: ApiError) {
        when {
            // 会话过期：结束会话
            e.status == HTTP_UNAUTHORIZED -> session.end()
            else -> {
                _error.value = e.message ?: ""
                // 开放位被占或额度用尽：刷新列表
                if (e.code == "wish_open" || e.code == "wish_limit") load()
            }
        }
    }

    private fun say(
        text: String?,
        fromRead: Boolean = false,
    ) {
        _notice.value = text
        // The flag is only true when there is text, so clearing the notice always resets it.
        noticeFromRead = fromRead && text != null
    }

    /** 换身份：作废一切在飞请求并复位界面。 */
    internal fun forget(who: String?) {
        viewer = who
        // Bumping both counters makes every in-flight load and submit fail its current or answered
        // check.
        loads++
        sends++
        reading = false
        _state.value = if (who == null) State.SignedOut else State.Loading
        _title.value = ""
        _note.value = ""
        _sending.value = false
        _error.value = null
        say(null)
        focus.key = null
    }

    private fun current(
        i: Int,
        who: String?,
    ): Boolean = i == loads && session.session.value?.user?.id == who

    /** 页面焦点记忆；换身份时复位。 */
    val focus = FocusMemory()

    /** 界面当前对应的登录身份。 */
    internal var viewer: String? = session.session.value?.user?.id

    private var loads = 0
    private var sends = 0

    /** 是否有读取正在进行。 */
    private var reading = false

    /** 当前提示是否来自一次读取失败。 */
    private var noticeFromRead = false

    /**
     * The check against viewer skips ids that load has already reset for through its own call to
     * forget.
     */
    init {
        // 登录身份变化时复位界面
        viewModelScope.launch {
            session.session
                .map { it?.user?.id }
                .distinctUntilChanged()
                .collect { if (it != viewer) forget(it) }
        }
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** 提交失败的错误信息。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    sealed interface State {
        data object Loading : State

        /** open = 服务端返回的开放求片数。 */
        data class Ready(
            val items: List<Wish>,
            val open: Int,
        ) : State

        data object SignedOut : State

        data class Failed(
            val message: String,
        ) : State
    }

    private companion object {
        /**
         * This status is treated as an expired session by both load and submit.
         */
        const val HTTP_UNAUTHORIZED = 401
    }
}
