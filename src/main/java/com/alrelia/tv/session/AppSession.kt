/*
 * Keeps the signed-in Session as a StateFlow fed by Platform, plus a sign-out notice and a
 * one-shot expiry event. reload reads the session from Platform and turns a 401 into end(). adopt
 * clears netdisk state, installs new tokens, drops the old notice, then reloads, falling back to
 * tokens.user. signOut and end both clear the session, but only end reads the sign-out notice and
 * emits expired.
 */
package com.alrelia.tv.session

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Session
import com.alrelia.tv.core.api.Tokens
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.NetdiskException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Auth 的唯一真相源——所有需要登录态的界面只从这里读，绝不自己 Platform.session()。
 *
 * 登出：本地会话立刻清空并清理 115 状态；后端通知失败时异常抛回调用方。
 *
 * 过期：reload 遇 401 即 end() 原地退登，并经 [expired] 发一次事件。
 */
class AppSession(
    private val platform: Platform,
    private val netdisk: Netdisk? = null,
) {
    /**
     * Null means signed out; only reload, adopt's fallback, signOut and end write it.
     */
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** 本机身份结束（end()）时发一次。 */
    private val _expired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** 登出告知（取自 Platform.takeSignOut）；adopt 新身份时清空。 */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is not delivered to later
     * collectors.
     */
    val expired: SharedFlow<Unit> = _expired.asSharedFlow()

    /** 从 Key 重载身份：无会话 → null；401（不认这把 Key）→ end() 原地退登；其它错误照常抛出。 */
    suspend fun reload() {
        try {
            _session.value = platform.session()
        } catch (e: ApiError) {
            // Only 401 ends the identity; other API errors reach the caller, and adopt catches
            // them to show its fallback.
            if (e.status == 401) end() else throw e
        }
    }

    /** 登入 [tokens] 并展示其身份。 */
    suspend fun adopt(tokens: Tokens) {
        // 先清掉旧账户的 115 状态，再落新身份。
        try {
            forget115()
        } catch (_: NetdiskException) {
            // 115 清理失败不挡登录，同 signOut。
        }
        platform.adopt(tokens)
        // 旧账号的登出通知属于旧身份，丢弃。
        platform.takeSignOut()
        _notice.value = null
        try {
            reload()
        } catch (_: ApiError) {
            // reload 失败（非 401）时，用 tokens 里的 user 建一份最小 Session 展示；没有 user 就不建。
            val user = tokens.user
            if (user != null) _session.value = Session(user = user)
        }
    }

    /**
     * 登出。无论后端是否成功，本地会话都清空并清理 115 状态；
     * 后端失败的异常抛回调用方。
     */
    suspend fun signOut() {
        try {
            platform.signOut()
        } catch (e: Throwable) {
            // Clearing before the rethrow means a backend failure still leaves the app signed out
            // locally.
            _session.value = null
            try {
                forget115()
            } catch (_: NetdiskException) {
                // 115 清理失败不掩盖原始异常。
            }
            throw e
        }
        _session.value = null
        try {
            forget115()
        } catch (_: NetdiskException) {
            // 主登出链已经成功；115 清理失败不算登出失败。
        }
    }

    private suspend fun forget115() {
        // Without a Netdisk this does nothing.
        netdisk?.logout()
    }

    fun end() {
        // 取走登出告知，交给 notice 展示。
        val notice = platform.takeSignOut()
        if (notice != null) _notice.value = notice.message

        // 有会话或有告知时才发 expired；本机身份无论如何都结束。
        if (_session.value != null || notice != null) _expired.tryEmit(Unit)
        _session.value = null
    }
}
