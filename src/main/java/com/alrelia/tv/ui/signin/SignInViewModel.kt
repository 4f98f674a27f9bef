/*
 * Runs a device-code sign-in. start() launches run() in viewModelScope, and run() asks the
 * platform for a code, publishes Showing once a second while counting down, and polls pollTvLogin
 * every `interval` seconds. When tokens arrive they go to session.adopt before the state becomes
 * Done. The single job field means only one loop runs at a time, and stop() or onCleared() cancels
 * it. Errors end in Failed, while expiry by 410 or by the countdown reaching zero requests a new
 * code.
 */
package com.alrelia.tv.ui.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.session.AppSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The sign-in screen's state machine: request a code, count down once per second,
 * poll every `interval` seconds, and end in Done or Failed (or re-request on expiry).
 *
 * Free of Android views and pure over (Platform, AppSession).
 */
class SignInViewModel(
    private val platform: Platform,
    private val session: AppSession,
) : ViewModel() {
    sealed interface State {
        /** Requesting a fresh code. */
        data object Starting : State
        data class Showing(
            val code: String,
            val qr: String,
            val secondsLeft: Int,
        ) : State
        data object Done : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Starting)
    val state: StateFlow<State> = _state.asStateFlow()

    /** The reason AppSession most recently ended a session, surfaced here so the
     *  sign-in screen can show it. */
    val notice: StateFlow<String?> = session.notice

    /**
     * Holds the one running loop, or null when none is running, so stop() and start() can cancel
     * it.
     */
    private var job: Job? = null

    /** (Re)start the request→display→poll loop — call when the screen opens. */
    fun start() {
        // Cancelling first keeps two loops from writing _state at once when start() is called
        // again.
        job?.cancel()
        job = viewModelScope.launch { run() }
    }

    /** Stop polling — call when the screen closes, so a leftover code doesn't keep
     *  being polled after the user has moved on. */
    fun stop() {
        job?.cancel()
        job = null
    }

    override fun onCleared() = stop()

    private suspend fun run() {
        _state.value = State.Starting
        var expiresIn: Int
        var interval: Int
        var userCode: String
        var qr: String
        var deviceCode: String

        session@ while (true) {
            try {
                val login = platform.startTvLogin()
                userCode = login.userCode
                qr = login.qr
                deviceCode = login.deviceCode
                expiresIn = login.expiresIn
                interval = login.interval
            } catch (e: ApiError) {
                // A null error message becomes an empty Failed message.
                _state.value = State.Failed(e.message ?: "")
                return
            }
            // On a restart the previous Showing stays visible until startTvLogin returns, because
            // Starting is set only once, before the outer loop.
            _state.value = State.Showing(userCode, qr, expiresIn)
            // Counts the seconds since the last poll and is reset after each poll.
            var sincePoll = 0

            // One iteration per second of countdown.
            while (expiresIn > 0) {
                delay(1_000)
                sincePoll++
                expiresIn -= 1
                _state.value = State.Showing(userCode, qr, expiresIn)

                // With interval 5, polls happen at seconds 5, 10, 15 and so on. Because sincePoll
                // is at least 1 here, an interval of 1 or less polls every second.
                if (sincePoll < interval) continue // skip the poll this second
                sincePoll = 0

                try {
                    val result = platform.pollTvLogin(deviceCode)
                    val tokens = result.tokens()
                    if (tokens != null) {
                        try {
                            session.adopt(tokens)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            // The platform signed us in, but the tokens couldn't be saved.
                            _state.value = State.Failed("登录信息保存失败，请重试")
                            return
                        }
                        _state.value = State.Done
                        return
                    }
                    // else: not authorized yet — keep waiting.
                } catch (e: ApiError) {
                    // Jumps to the outer loop, which fetches a new code and resets sincePoll.
                    if (e.status == 410) {
                        // Code expired server-side — re-init from the top.
                        continue@session
                    }
                    // Status 0 is treated as transient — keep polling, don't surface it.
                    if (e.status != 0) {
                        _state.value = State.Failed(e.message ?: "")
                        return
                    }
                }
            }
            // Countdown hit 0 without a 410 — re-init to get a fresh code.
            continue@session
        }
    }
}
