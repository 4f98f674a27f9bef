/*
 * Drives the transfer-records screen: load() checks the signed-in user, fetches the platform
 * transfer list reconciled with the netdisk plus the locally stored folder descriptions, and
 * publishes the outcome through state. The reporting and notice flows back the report dialog.
 * startReport opens it unless a report is already open, report validates and submits, and a
 * successful submit reloads the list. A change of user id clears the list, the dialog, the notice
 * and the remembered focus before reloading.
 */
package com.alrelia.tv.ui.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.api.TransferMedia
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.components.FocusMemory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 转存记录：拉取平台转存列表并与网盘对账；附带本地存储的文件夹描述；支持问题反馈。
 */
class RecordsViewModel(
    private val platform: Platform,
    private val netdisk: Netdisk,
    private val session: AppSession,
    private val store: LocalStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data object SignedOut : State
        data class Failed(val message: String) : State
        /** folders = 本地存储读出的文件夹描述表 */
        data class Ready(val items: List<Transfer>, val folders: Map<String, String> = emptyMap()) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    /** 正在填问题反馈的记录。 */
    private val _reporting = MutableStateFlow<Transfer?>(null)
    val reporting: StateFlow<Transfer?> = _reporting.asStateFlow()

    /** 反馈相关的提示（校验、成功、失败）。 */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Its key is reset to null when the signed-in user changes, so focus does not land on a
     * previous account's row.
     */
    val focus = FocusMemory()

    // 当前会话的用户；会话身份变了（换号）作废旧数据重拉
    private var viewer: String? = session.session.value?.user?.id
    private var loading: Job? = null

    fun load(): Unit {
        val who = session.session.value?.user?.id
        // Only a different user id resets everything. A reload for the same user keeps the current
        // Ready data visible while it refreshes.
        if (who != viewer) {
            viewer = who
            _state.value = State.Loading
            _reporting.value = null
            _notice.value = null
            focus.key = null
            // An earlier account's load still running must not write its result over this one.
            loading?.cancel()
        }
        loading = viewModelScope.launch {
            // With no session, SignedOut is shown and no network or store call is made.
            if (session.session.value == null) { _state.value = State.SignedOut; return@launch }
            // Loading replaces only a non-Ready state, so a refresh after a report keeps the old
            // list on screen until the new result arrives.
            if (_state.value !is State.Ready) _state.value = State.Loading
            // Transfers are synced first, then folders are read on the io dispatcher. Either
            // failure below replaces the whole state.
            _state.value = try {
                State.Ready(
                    syncTransfers(platform, netdisk),
                    withContext(io) { store.folders() },
                )
            } catch (e: ApiError) {
                // A 401 ends the session and shows SignedOut. Other statuses show the error
                // message, or an empty string when it is null.
                if (e.status == 401) { session.end(); State.SignedOut }
                else State.Failed(e.message.orEmpty())
            } catch (e: NetdiskException) {
                State.Failed(e.message.orEmpty())
            }
        }
    }

    /** 记录缩略图地址；没有海报时为 null。 */
    fun posterUrl(media: TransferMedia, imageUrl: (String?, String) -> String): String? =
        imageUrl(media.posterPath, "w154").ifEmpty { null }

    /** 发起反馈前置校验：已 open 只提示不弹。 */
    fun startReport(t: Transfer) {
        // An existing report in state "open" only sets a notice; the dialog stays closed.
        if (t.report?.state == "open") {
            _notice.value = "已反馈 · 处理中，请等待回复"
            return
        }
        _notice.value = null
        _reporting.value = t
    }

    fun cancelReport() {
        _reporting.value = null
        _notice.value = null
    }

    /**
     * 校验后提交反馈；成功后收起弹层、提示并刷新列表。
     * [reason] 为 null = 未选原因；选「其他」需填说明，说明不超过 500 字。
     */
    fun report(reason: String?, note: String): Unit {
        // With no dialog open there is nothing to submit.
        val rec = _reporting.value ?: return
        if (reason == null) { _notice.value = "请选择问题类型"; return }
        if (reason == "other" && note.isBlank()) {
            _notice.value = "选择「其他」时请填写说明"
            return
        }
        // Length is measured after trimming, so a 500-character note with extra surrounding spaces
        // still passes.
        if (note.trim().length > 500) { _notice.value = "说明不超过 500 字"; return }
        // On success the dialog closes and load() runs again. On ApiError the dialog stays open
        // and the notice shows the error message.
        viewModelScope.launch {
            try {
                platform.reportProblem(rec.id, reason, note.trim())
                _reporting.value = null
                _notice.value = "已反馈，处理后会在这里显示回复"
                load()
            } catch (e: ApiError) {
                _notice.value = e.message
            }
        }
    }
}
