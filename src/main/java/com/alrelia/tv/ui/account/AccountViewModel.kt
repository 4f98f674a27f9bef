/*
 * Backs the account page by exposing the bound netdisk profile, the default save-folder text, the
 * QR binding state, notices, and the latest transfer, report and wish summaries as StateFlows.
 * refresh() launches independent loads, and each one writes only its own flow. bind() requests a
 * QR code and then polls every two seconds until the poll reports success or a negative status.
 * The init block watches the session: a change of user clears the per-account cards, and a newer
 * reply timestamp for the same user reloads the report or wish summary. The reportLoads and
 * wishLoads counters act as generations, so a load that finishes after a newer load or an account
 * switch discards its result.
 */
package com.alrelia.tv.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Contact
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Session
import com.alrelia.tv.core.display.recordState
import com.alrelia.tv.core.display.reportSummary
import com.alrelia.tv.core.display.wishSummary
import com.alrelia.tv.core.netdisk.AccountCheck
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Profile
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.components.FocusMemory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch

class AccountViewModel(
    private val platform: Platform,
    private val netdisk: Netdisk,
    private val session: AppSession,
    private val store: LocalStore,
) : ViewModel() {
    /**
     * Holds the QR payload and the status line shown under it; each poll replaces the message
     * through copy.
     */
    data class Binding(val qr: String, val message: String)

    private val _profile = MutableStateFlow<Profile?>(null); val profile: StateFlow<Profile?> = _profile.asStateFlow()
    private val _defaultFolder = MutableStateFlow<String?>(null); val defaultFolder: StateFlow<String?> = _defaultFolder.asStateFlow()
    private val _binding = MutableStateFlow<Binding?>(null); val binding: StateFlow<Binding?> = _binding.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null); val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _latest = MutableStateFlow<String?>(null); val latest: StateFlow<String?> = _latest.asStateFlow()
    private val _latestReport = MutableStateFlow<String?>(null)
    val latestReport: StateFlow<String?> = _latestReport.asStateFlow()
    private val _latestWish = MutableStateFlow<String?>(null)
    val latestWish: StateFlow<String?> = _latestWish.asStateFlow()
    // 平台联系方式
    private val _contact = MutableStateFlow<Contact?>(null); val contact: StateFlow<Contact?> = _contact.asStateFlow()

    // 返回本页时恢复焦点
    val focus = FocusMemory()
    /**
     * The running QR poll loop, which bind and cancelBind cancel so that only one loop runs at a
     * time.
     */
    private var job: Job? = null

    // 当前登录用户 id:换账号时重置依赖登录态的卡片。
    private var viewer: String? = session.session.value?.user?.id
    /**
     * Generation counters: a load records the value it set and writes its result only if the
     * counter still holds that value afterwards.
     */
    private var reportLoads = 0
    private var wishLoads = 0

    init {
        viewModelScope.launch {
            session.session.map { it?.user?.id }.distinctUntilChanged().collect { id ->
                if (id == viewer) return@collect
                viewer = id
                _latest.value = null                      // 最近转存任务
                // Bumping the counter here makes any report load still awaiting the server drop
                // its result for the old account.
                _latestReport.value = null; reportLoads++ // 最近一条工单
                _latestWish.value = null; wishLoads++     // 求片的最近反馈
                focus.key = null                          // 换账号了就回首项
            }
        }
        // 同账号的回复时间戳变新时重拉对应卡片摘要;首个值只作基准。
        reloadWhenNewer({ it.reportReplyAt }) { loadLatestReport() }
        reloadWhenNewer({ it.wishReplyAt }) { loadLatestWish() }
    }

    /**
     * 工单卡片按回复时间戳增量拉新摘要。
     * [at] 取 session 上的时戳(reportReplyAt/wishReplyAt);[load] 是对应的重拉。
     */
    private fun reloadWhenNewer(at: (Session) -> Long, load: suspend () -> Unit) {
        viewModelScope.launch {
            // runningFold turns the stream into (previous, current) pairs, seeded with (null,
            // null), so the first real value only sets the baseline. For example, (u, 5) followed
            // by (u, 8) triggers a load. (u, 8) followed by (v, 9) does not, because the user
            // differs, and logging out gives a null current.
            session.session.map { s -> s?.let { it.user.id to at(it) } }.distinctUntilChanged()
                .runningFold<Pair<String, Long>?, Pair<Pair<String, Long>?, Pair<String, Long>?>>(null to null) { acc, now -> acc.second to now }
                .collect { (prev, cur) ->
                    if (prev != null && cur != null && prev.first == cur.first && cur.second > prev.second) load()
                }
        }
    }

    // 展示账号并更新默认保存目录文案
    private fun show(p: Profile?) {
        _profile.value = p
        // If the store has no default target for this profile id, the fallback label is shown
        // instead of a folder.
        _defaultFolder.value = p?.let { store.defaultTarget(it.id)?.let(::folderText) ?: LAST_USED }
    }

    fun refresh() {
        // Re-shows the cached profile so the folder text reflects store changes before
        // checkAccount returns.
        _profile.value?.let(::show)
        // 联系方式拉不到不影响页面,静默忽略
        viewModelScope.launch { loadContact() }
        viewModelScope.launch { loadLatest() }
        viewModelScope.launch { loadLatestReport() }
        viewModelScope.launch { loadLatestWish() }
        viewModelScope.launch {
            try {
                // Expired and Unverified still show the profile but add a notice; None clears the
                // profile and the folder text.
                when (val c = netdisk.checkAccount()) {
                    is AccountCheck.Valid -> show(c.profile)
                    is AccountCheck.Expired -> {
                        show(c.profile)
                        _notice.value = "115 登录已过期，请解除绑定后重新扫码"
                    }
                    is AccountCheck.Unverified -> {
                        show(c.profile)
                        _notice.value = c.message
                    }
                    AccountCheck.None -> show(null)
                }
            } catch (e: NetdiskException) {
                // On failure the previously shown profile is left in place.
                _notice.value = e.message
            }
        }
    }

    private suspend fun loadContact() {
        // On ApiError the previous contact value is kept.
        try { _contact.value = platform.contact() } catch (_: ApiError) {}
    }

    private suspend fun loadLatest() {
        // 未登录不拉转存任务
        val acct = session.session.value?.user?.id ?: run { _latest.value = null; return }
        val line = try {
            // 按 createdAt 取最新一条
            val t = platform.transfers().maxByOrNull { it.createdAt }
            // 片名 · 状态
            t?.let { (it.media?.title?.takeIf { s -> s.isNotEmpty() } ?: it.files.firstOrNull()?.name ?: "转存任务") + " · " + recordState(it.state) }
        } catch (_: ApiError) { null }
        // 请求期间换了账号就丢弃结果
        if (session.session.value?.user?.id == acct) _latest.value = line
    }

    // 最近一条工单的摘要;版本号与账号都没变时才写回,失败不影响页面
    private suspend fun loadLatestReport() {
        val mine = ++reportLoads
        // When logged out the card is cleared, and the counter has already been bumped, so any
        // older in-flight load is also discarded.
        val acct = session.session.value?.user?.id ?: run { _latestReport.value = null; return }
        val line = try { platform.myReports().firstOrNull()?.let(::reportSummary) } catch (_: ApiError) { null }
        // Both checks are needed: the generation check rejects superseded loads, and the account
        // check rejects a switch that happened during the request.
        if (mine == reportLoads && session.session.value?.user?.id == acct) _latestReport.value = line
    }

    private suspend fun loadLatestWish() {
        val mine = ++wishLoads
        val acct = session.session.value?.user?.id ?: run { _latestWish.value = null; return }
        // This mirrors loadLatestReport, but reads the first entry of the wish list's items.
        val line = try { platform.myWishes().items.firstOrNull()?.let(::wishSummary) } catch (_: ApiError) { null }
        if (mine == wishLoads && session.session.value?.user?.id == acct) _latestWish.value = line
    }

    fun bind() {
        // 需有效赞助才能扫码绑定
        if (session.session.value?.vip?.active != true) {
            _notice.value = "赞助后可绑定 115 并转存资源"
            return
        }
        job?.cancel(); _notice.value = null
        job = viewModelScope.launch {
            try {
                // The first poll waits two seconds after the QR code is shown.
                val qr = netdisk.startQr(); _binding.value = Binding(qr, "使用 115 官方 App 扫码并确认"); delay(2000)
                while (true) {
                    val poll = netdisk.pollQr()
                    when {
                        // Status 2 ends the loop with the returned account; a negative status ends
                        // it with the poll message; any other status updates the message and waits
                        // again.
                        poll.status == 2 -> { show(poll.account); _binding.value = null; _notice.value = "115 账号已绑定"; return@launch }
                        poll.status < 0 -> { _binding.value = null; _notice.value = poll.message; return@launch }
                        else -> { _binding.value = _binding.value?.copy(message = poll.message); delay(2000) }
                    }
                }
            } catch (e: NetdiskException) { _binding.value = null; _notice.value = e.message }
        }
    }

    /**
     * The notice is left as it is, so unbind can still report its own outcome.
     */
    fun cancelBind() { job?.cancel(); job = null; _binding.value = null }

    fun unbind() {
        // Stops any pending poll first; the profile is cleared only if logout succeeds.
        cancelBind()
        viewModelScope.launch {
            try { netdisk.logout(); show(null); _notice.value = "已解除 115 绑定" } catch (e: NetdiskException) { _notice.value = e.message }
        }
    }
}
