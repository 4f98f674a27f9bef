/*
 * Holds the state of the media library screen: the filters, the items loaded so far, the total,
 * and the loading, error and login-wait flags, each exposed as a read-only state flow. Every
 * filter change goes through apply, which resets all state and calls loadNext for page one. Later
 * pages load when focused reports an index near the end of the list, or through retry and
 * signedIn. Each request captures a generation number, so replies from a superseded request are
 * dropped and cannot change the loading state.
 */
package com.alrelia.tv.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.catalogue.LibraryFilters
import com.alrelia.tv.core.catalogue.catalogQuery
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.ui.components.FocusMemory
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 离末尾还有这么多项时就预取下一页。 */
private const val PAGING_AHEAD = 12

/** 媒体库页面状态。 */
class LibraryViewModel(
    private val platform: Platform,
    private val session: AppSession,
    private val thisYear: () -> Int = { Calendar.getInstance().get(Calendar.YEAR) },
) : ViewModel() {
    /** 当前年份,每次读取时由 [thisYear] 取值。 */
    val year: Int get() = thisYear()
    private val _filters = MutableStateFlow(LibraryFilters())
    val filters = _filters.asStateFlow()
    private val _items = MutableStateFlow<List<Media>>(emptyList())
    val items = _items.asStateFlow()
    private val _total = MutableStateFlow(0)
    val total = _total.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    private val _loaded = MutableStateFlow(false)
    /** 分页停在未登录:登录后由 [signedIn] 接着翻;apply 重置会清掉它。 */
    private val _needsLogin = MutableStateFlow(false)
    val needsLogin = _needsLogin.asStateFlow()
    val loaded = _loaded.asStateFlow()

    /** 头部是否收起。 */
    private val _collapsed = MutableStateFlow(false)
    val collapsed = _collapsed.asStateFlow()
    /** 页面焦点记忆。 */
    val focus = FocusMemory()

    private var page = 0
    // Incremented by apply and by every loadNext call. A request whose captured value no longer
    // matches this one is stale.
    private var generation = 0
    private var job: Job? = null
    // Stays false until the first apply. Because of it, load does nothing on repeated calls and
    // focused refuses to page.
    private var started = false
    /** 单一网格状态实例。 */
    val grid = LazyGridState(0, 0)

    fun load() {
        if (!started) apply(_filters.value)
    }

    /** 改筛选 = 重置并重载,绝不残留旧结果。 */
    fun apply(f: LibraryFilters) {
        started = true
        generation++; job?.cancel()
        _filters.value = f
        _items.value = emptyList(); _total.value = 0
        // 重置回初始状态
        _loaded.value = false
        // Cleared here because the cancelled job's finally block no longer matches generation and
        // would leave loading set. That would also block the loadNext call below.
        _loading.value = false
        _error.value = null
        _needsLogin.value = false
        page = 0
        // 网格滚回顶部. Requested for the next measure, which also drops the old first item's key:
        // scrollToItem ran against the old list and kept that key, so new results opened mid-list.
        grid.requestScrollToItem(0)
        loadNext()
    }

    /** 单组:空串=清除该维(排序回到 "updated")。 */
    fun choose(row: String, value: String) {
        val f = _filters.value
        val next = when (row) {
            "region" -> f.copy(region = if (value.isEmpty()) emptyList() else listOf(value))
            "kind" -> f.copy(kind = value)
            "genre" -> f.copy(genre = value)
            "year" -> f.copy(year = value)
            "quality" -> f.copy(quality = value)
            "sort" -> f.copy(sort = value.ifEmpty { "updated" })
            else -> return
        }
        // Choosing the value that is already set skips the reset, so the items and the grid
        // position are kept.
        if (next != f) apply(next)
    }

    /** 网格聚焦某项 → 接近末尾时翻下一页。 */
    fun focused(index: Int) {
        // With 30 items loaded, only indexes 18 and above get past this check.
        if (index < _items.value.size - PAGING_AHEAD) return
        if (_loading.value || _error.value != null || _needsLogin.value || !started) return
        // Paging stops once every item is loaded, and also after an empty page has set total to
        // the item count.
        if (_items.value.size >= _total.value) return
        loadNext()
    }

    /** 最左列按←交回侧栏:本页导航在顶栏(上键进入),没有侧栏可交,照常移动焦点。 */
    fun requestRailFocus(): Boolean = false

    /** 重试:未开始则从头加载,否则接着翻下一页;加载中或待登录时忽略。 */
    fun retry() { if (!_loading.value && !_needsLogin.value) if (!started) apply(_filters.value) else loadNext() }

    /** 登录完成:接着翻被登录打断的分页。 */
    fun signedIn() { if (!_needsLogin.value) return; _needsLogin.value = false; loadNext() }

    /** 清空筛选:类型/类别/地区/年份/清晰度全清,保留排序与搜索词。 */
    fun clearFilters() = apply(_filters.value.copy(kind = "", genre = "", region = emptyList(), year = "", quality = ""))

    /** 清掉搜索词:query 不在 clearFilters 清单,此入口独立。 */
    fun clearQuery() = apply(_filters.value.copy(q = ""))

    /** 设置头部是否收起。 */
    fun collapse(on: Boolean) { _collapsed.value = on }

    /** 展开头部并让网格回顶。 */
    fun toTop() {
        _collapsed.value = false
        viewModelScope.launch { grid.scrollToItem(0) }
    }

    private fun loadNext() {
        if (_loading.value) return
        val gen = ++generation
        // page advances only on success, so after a failure retry requests the same page again.
        val next = page + 1
        _loading.value = true
        _error.value = null
        job = viewModelScope.launch {
            try {
                val res = platform.catalog(catalogQuery(_filters.value), next)
                // A reply to a request that apply or a newer loadNext has replaced is discarded
                // here.
                if (gen != generation) return@launch
                // 按 id 去重追加
                val seen = _items.value.mapTo(HashSet()) { it.id }
                _items.value = _items.value + res.items.filter { it.id !in seen }
                // An empty page ends paging because total then equals the list size. Otherwise the
                // server's total is kept, even when duplicate ids were filtered out.
                _total.value = if (res.items.isEmpty()) _items.value.size else res.total
                page = next
                _loaded.value = true
            } catch (e: ApiError) {
                // Failures from stale requests are ignored as well. A 401 ends the session before
                // the code decides between waiting for login and showing an error.
                if (gen != generation) return@launch
                // 401: 结束会话;已有内容时等登录后接着翻,否则显示错误
                if (e.status == 401) session.end()
                // With items already on screen, paging waits for signedIn. On an empty list the
                // message is shown instead, and retry can start the request again.
                if (e.status == 401 && _items.value.isNotEmpty()) _needsLogin.value = true
                else _error.value = e.message ?: "加载失败"
            } finally {
                // 只有最新一次请求才清加载态
                if (gen == generation) _loading.value = false
            }
        }
    }
}
