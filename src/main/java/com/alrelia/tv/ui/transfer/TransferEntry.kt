/*
 * The way into a transfer from a title: it resolves the title's detail when the caller has none,
 * lists the versions that can be transferred (narrowed by the caller's version filter) and holds
 * them while VersionSheet shows them. Choosing one closes the sheet and hands the version on; a
 * single version is handed on without asking.
 */
package com.alrelia.tv.ui.transfer

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.display.VersionFilter
import com.alrelia.tv.core.display.filterCaption
import com.alrelia.tv.core.display.filterVersions
import com.alrelia.tv.core.display.transferVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 转存入口：读版本、等选择、把选中的版本交出去。 */
class TransferEntry(
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Failed(val message: String) : State
        data class Choosing(
            val detail: MediaDetail,
            val versions: List<Resource>,
            val season: Int?,
            val caption: String,
        ) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var loading: Job? = null

    /** 打开版本清单；没有 [detail] 时先读详情。 */
    fun start(
        mediaId: String,
        season: Int? = null,
        detail: MediaDetail? = null,
        filter: VersionFilter = VersionFilter.all,
        onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    ) {
        loading?.cancel()
        if (detail != null) {
            offer(detail, season, filter, onTransfer)
            return
        }
        _state.value = State.Loading
        loading = scope.launch {
            val d = try {
                platform.detail(mediaId)
            } catch (e: ApiError) {
                _state.value = State.Failed(e.message ?: "暂时无法读取版本")
                return@launch
            }
            offer(d, season, filter, onTransfer)
        }
    }

    /** 只有一个版本就不必选，直接交出去。 */
    private fun offer(
        detail: MediaDetail, season: Int?, filter: VersionFilter,
        onTransfer: (MediaDetail, Resource, Int?) -> Unit,
    ) {
        val versions = filterVersions(transferVersions(detail, season), filter)
        when (versions.size) {
            0 -> _state.value = State.Failed("暂无可转存的版本")
            1 -> {
                _state.value = State.Idle
                onTransfer(detail, versions[0], season)
            }
            else -> _state.value = State.Choosing(detail, versions, season, filterCaption(filter))
        }
    }

    /** 选定版本：先收起清单，再交给 [onTransfer]。 */
    fun choose(resource: Resource, onTransfer: (MediaDetail, Resource, Int?) -> Unit) {
        val choosing = _state.value as? State.Choosing ?: return
        dismiss()
        onTransfer(choosing.detail, resource, choosing.season)
    }

    fun dismiss() {
        loading?.cancel()
        loading = null
        _state.value = State.Idle
    }
}
