/*
 * Loads the signed-in user's reports into a state flow and puts refresh errors in a separate
 * notice flow while a list is already on screen. A load counter and the remembered viewer id
 * together let only the latest load for the current user write its result, so a late or cross-user
 * response is dropped. Both the init collector and load() reset state, notice and focus when the
 * user id changes, so rows never carry over between accounts.
 */
package com.alrelia.tv.ui.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.MyReport
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.display.seenAfter
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.SeenDot
import com.alrelia.tv.ui.components.FocusMemory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The signed-in user's reports.
 *
 * A failed refresh keeps the rows on screen (notice strip) rather than blanking
 * a list the user was reading.
 */
class ReportsViewModel(
    private val platform: Platform,
    private val session: AppSession,
    private val reportDot: SeenDot,
) : ViewModel() {

    /**
     * Failed is used only when no list is showing; a failure over a Ready list goes to notice
     * instead.
     */
    sealed interface State {
        data object Loading : State
        data object SignedOut : State
        data class Ready(val items: List<MyReport>) : State
        data class Failed(val message: String) : State
    }

    /**
     * Each load takes the next number, and a user change also bumps it to cancel loads in flight:
     * a load holding 3 sees loads become 4 after a switch, so current(3, ...) is false and its
     * result is discarded.
     */
    private var loads = 0
    private var viewer: String? = session.session.value?.user?.id

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    val focus = FocusMemory()

    init {
        // A change of signed-in user drops whatever was shown for the previous one.
        viewModelScope.launch {
            session.session
                .map { it?.user?.id }
                .distinctUntilChanged()
                .collect { who ->
                    if (who == viewer) return@collect
                    viewer = who
                    loads++
                    _state.value = if (who == null) State.SignedOut else State.Loading
                    _notice.value = null
                    focus.key = null
                }
        }
    }

    fun load() {
        val who = session.session.value?.user?.id
        if (who != viewer) {
            viewer = who
            _state.value = State.Loading
            _notice.value = null
            focus.key = null
        }
        val mine = ++loads
        viewModelScope.launch {
            if (session.session.value == null) {
                _state.value = State.SignedOut
                return@launch
            }
            // A refresh over a Ready list keeps the rows visible, and only an empty or failed
            // screen returns to Loading.
            if (_state.value !is State.Ready) _state.value = State.Loading
            try {
                val items = platform.myReports()
                if (!current(mine, who)) return@launch
                _notice.value = null
                _state.value = State.Ready(items)
                // Showing the list marks its replies as seen.
                reportDot.markSeen(seenAfter(items, session.session.value?.reportReplyAt ?: 0L))
            } catch (e: ApiError) {
                if (!current(mine, who)) return@launch
                // This is checked before the shown test, so an expired sign-in never leaves old
                // rows behind a notice.
                if (e.status == 401) {
                    session.end()
                    _notice.value = null
                    _state.value = State.SignedOut
                    return@launch
                }
                // Keep the list that's up when a refresh fails.
                val shown = _state.value is State.Ready
                if (shown) _notice.value = e.message ?: ""
                else _state.value = State.Failed(e.message ?: "")
            }
        }
    }

    /** Opens the title a report is about (none when its media is gone). */
    fun open(report: MyReport, onOpen: (String) -> Unit) {
        report.media?.let { onOpen(it.id) }
    }

    // True while this load is still the latest and the same user is signed in.
    private fun current(mine: Int, who: String?) =
        mine == loads && session.session.value?.user?.id == who
}
