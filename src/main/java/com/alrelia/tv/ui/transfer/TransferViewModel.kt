/*
 * Runs the transfer flow as a state machine exposed through `step`. `check()` runs the sign-in,
 * VIP and netdisk gates, loads the source files, resolves a target folder and then shows Confirm.
 * From Confirm the user can browse folders (`openFolder`, `moreFolders`, `folderUp`, `saveHere`)
 * or pick files (`pick`, `toggle`, `donePicking`), and both paths return through `toConfirm()`.
 * `start()` prepares the transfer on the platform, runs it on the netdisk, reports the result and
 * ends in Done or Failed. One idempotency key is kept across retries while the account, folder and
 * file set stay the same.
 */
package com.alrelia.tv.ui.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.MediaDetail
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Resource
import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.catalogue.FileGroup
import com.alrelia.tv.core.catalogue.fileGroups
import com.alrelia.tv.core.catalogue.preselect
import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.core.netdisk.Directory
import com.alrelia.tv.core.netdisk.FailureKind
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Profile
import com.alrelia.tv.core.netdisk.TransferResult
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.components.FocusMemory
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 转存流程：确认 / 选目录 / 选文件 / 完成 / 失败。
 */
class TransferViewModel(
    private val platform: Platform,
    private val netdisk: Netdisk,
    private val session: AppSession,
    private val store: LocalStore,
    val detail: MediaDetail,
    val resource: Resource,
    /** 从哪一季进入；可为 null。 */
    val season: Int?,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    /** 转存流程所在的环节。 */
    sealed interface Step {
        /** 正在确认账号 / VIP / 网盘。 */
        data object Checking : Step

        /** 需要登录。 */
        data object NeedSignIn : Step

        /** 还不是 VIP。 */
        data object NeedVip : Step

        /** 尚未绑定网盘。 */
        data object NeedNetdisk : Step

        /** 转存前确认账号与目标目录；notice 为附带提示。 */
        data class Confirm(val account: Profile, val notice: String? = null) : Step

        /** 选目标目录：当前所在层、目录列表、是否还有更多、加载中、错误。 */
        data class Folder(
            val path: List<Crumb>,
            val items: List<Directory> = emptyList(),
            val hasMore: Boolean = false,
            val loading: Boolean = false,
            val error: String? = null,
        ) : Step

        /** 选文件。 */
        data object Files : Step

        /** 正在转存。 */
        data object Running : Step

        /** 完成；note 为结果回报失败时的提示。 */
        data class Done(val result: TransferResult, val note: String = "", val path: String = "", val count: Int = 0) : Step

        /**
         * Terminal error step; kind is set only when the error came from a NetdiskException, and
         * is null for platform errors and local Stop messages.
         */
        data class Failed(val message: String, val kind: FailureKind? = null) : Step
    }

    // Starts at Checking and stays there until `check()` is called.
    private val _step = MutableStateFlow<Step>(Step.Checking)
    val step: StateFlow<Step> = _step.asStateFlow()

    /** 这份资源已加载的源文件。 */
    private var loadedFiles: List<SourceFile> = emptyList()

    /** 已选文件，只存 id。 */
    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    // Holds ids rather than files, so a selection survives a reload of loadedFiles; `chosen()`
    // drops ids that are no longer loaded.
    val selected: StateFlow<Set<String>> = _selected.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    // Inline hint for the Files step, set to OVER_LIMIT by `donePicking`; both `pick()` and
    // `toConfirm()` clear it.
    val notice: StateFlow<String?> = _notice.asStateFlow()

    val focus = FocusMemory()

    // Each new launch of the gate check or folder load cancels the previous job, so a stale
    // response cannot overwrite the current step.
    private var checking: Job? = null
    private var folders: Job? = null

    /** 转存目标目录的路径，初始为根目录。 */
    private var target: List<Crumb> = listOf(ROOT)

    // Recomputed on every read from the current loadedFiles.
    val groups: List<FileGroup> get() = fileGroups(resource, loadedFiles, detail.media.id, detail.media.title)

    // For example, crumbs named "Root", "A" and "B" give "Root / A / B".
    val targetPath: String get() = target.joinToString(" / ") { it.name }

    /** 所选文件数 / 总数的文字。 */
    val filesText: String get() = filesText(chosen().size, loadedFiles.size)

    /**
     * 重新检查登录、VIP 与网盘绑定；转存进行中或已成功时不动。
     */
    fun check() {
        val s = _step.value
        // A Done whose result state is FAILED still allows a fresh check, so the user can retry
        // from the start.
        if (s == Step.Running || (s is Step.Done && s.result.state != "FAILED")) return
        checking?.cancel()
        folders?.cancel()
        transferId = null
        _step.value = Step.Checking
        checking = viewModelScope.launch {
            // Only ApiError and NetdiskException become Failed; any other exception escapes the
            // coroutine.
            _step.value = try {
                gates()
            } catch (e: ApiError) {
                Step.Failed(e.message.orEmpty())
            } catch (e: NetdiskException) {
                Step.Failed(e.message.orEmpty(), e.kind)
            }
        }
    }

    /** 失败页的「重试」：重新走一遍检查。 */
    fun retry() = check()

    private suspend fun gates(): Step {
        session.reload()
        val s = session.session.value
        // The profile is fetched only for a signed-in VIP; otherwise it is cleared, so
        // `toConfirm()` cannot reuse a stale account.
        account = if (s == null || !s.vip.active) null else netdisk.account()
        if (s == null) return Step.NeedSignIn
        if (!s.vip.active) return Step.NeedVip
        // Shadows the field; a null account here means no netdisk is bound.
        val account = this.account ?: return Step.NeedNetdisk

        val files = platform.resourceFiles(resource.id)
        loadedFiles = files.items
        rootTruncated = files.truncated
        // 首次加载时预选；之后只保留仍存在的已选文件。
        _selected.value = if (rootLoaded) {
            val live = loadedFiles.map { it.id }.toSet()
            _selected.value.intersect(live)
        } else preselected(loadedFiles)
        rootLoaded = true

        var notice: String? = null
        // The target is resolved the first time and whenever the account changes, so a folder
        // picked in this flow survives re-checks with the same account.
        if (targetAccount != account.id) notice = startTarget(account.id)

        return Step.Confirm(account, notice)
    }

    // False until the first successful file load; it switches `gates()` from preselection to
    // intersection.
    private var rootLoaded = false
    private var targetAccount: String? = null

    /** 源文件列表是否被截断。 */
    var rootTruncated = false
        private set

    /** 目标目录是否来自默认转存目录。 */
    var usesDefault = false
        private set

    /**
     * 目标目录取默认转存目录，否则取上次的目录；记住的路径找不到时退到根目录，并返回提示。
     */
    private suspend fun startTarget(accountId: String): String? {
        val default = store.defaultTarget(accountId)
        val saved = default ?: store.lastTarget(accountId)
        // A saved path is re-resolved against the netdisk; a null path means it could not be
        // found.
        val path = if (saved == null) listOf(ROOT) else currentPath(netdisk, saved)
        // 默认路径还在：按当前解析的结果刷新保存的默认目录。
        if (default != null && path != null && path != default) store.saveDefaultTarget(accountId, path)
        target = path ?: listOf(ROOT)
        targetAccount = accountId
        usesDefault = default != null
        return when {
            path != null -> null
            default != null -> DEFAULT_GONE
            else -> "上次的目录找不到了，已改成根目录"
        }
    }

    /** 改目标目录：进入选目录。 */
    fun change() {
        // Browsing always starts at the current target, not at the root.
        if (_step.value is Step.Confirm) openFolder(target)
    }

    fun openFolder(path: List<Crumb>) {
        // Folder loads are accepted only from Confirm or Folder, so a late call cannot leave Files
        // or Running.
        if (_step.value !is Step.Folder && _step.value !is Step.Confirm) return
        folders?.cancel()
        folders = viewModelScope.launch { loadFolder(path, offset = 0, before = emptyList()) }
    }

    fun moreFolders() {
        val f = _step.value as? Step.Folder ?: return
        if (!f.hasMore || f.loading) return
        // The offset is the count of directories already listed, and the new page is appended
        // after them.
        folders = viewModelScope.launch { loadFolder(f.path, f.items.size.toLong(), f.items) }
    }

    fun folderUp(): Boolean {
        val f = _step.value as? Step.Folder ?: return false
        // At the root (one crumb) this returns false, so the caller handles back itself.
        if (f.path.size <= 1) return false
        openFolder(f.path.dropLast(1))
        return true
    }

    private suspend fun loadFolder(path: List<Crumb>, offset: Long, before: List<Directory>) {
        // Keeps the already listed directories visible while the next page loads.
        _step.value = Step.Folder(path, before, loading = true)
        _step.value = try {
            val page = netdisk.directories(path.last().id, offset)
            Step.Folder(path, before + page.items, page.hasMore)
        } catch (e: NetdiskException) {
            // An expired login ends browsing with Failed; other errors stay in Folder with the
            // message and the earlier items.
            if (e.kind == FailureKind.LoginExpired) Step.Failed(e.message.orEmpty(), e.kind)
            else Step.Folder(path, before, error = e.message.orEmpty())
        }
    }

    fun saveHere() {
        val f = _step.value as? Step.Folder ?: return
        // Because && binds tighter than ||, this refuses while an error is shown or while the
        // first page is still loading; a loading next page with items already present is allowed.
        if (f.error != null || f.loading && f.items.isEmpty()) return
        target = f.path
        toConfirm()
    }

    /** 进入选文件。 */
    fun pick() {
        if (_step.value !is Step.Confirm) return
        _notice.value = null
        _step.value = Step.Files
    }

    fun toggle(id: String) {
        _selected.update { if (id in it) it - id else it + id }
    }

    fun donePicking() {
        if (_step.value != Step.Files) return
        // For example, 0 or 101 chosen files leaves the step at Files and shows OVER_LIMIT.
        if (chosen().size in 1..LIMIT) toConfirm() else _notice.value = OVER_LIMIT
    }

    /** 选目录或选文件时回到确认页。 */
    fun back(): Boolean = when (_step.value) {
        is Step.Folder, Step.Files -> {
            toConfirm()
            true
        }
        else -> false
    }

    private fun toConfirm() {
        folders?.cancel()
        _notice.value = null
        val account = account
        // With no account from the gates, this falls back to a full check instead of a Confirm
        // without a profile.
        if (account == null) check() else _step.value = Step.Confirm(account)
    }

    private var account: Profile? = null

    // 同一笔尝试（账号 + 目标目录 + 文件集合）才复用 key；换了任一项就换新 key。

    private data class Attempt(val account: String, val folder: String, val files: Set<String>)

    // Sent to `prepareTransfer`; it is kept or replaced according to tried.
    private var key = newKey()
    private var tried: Attempt? = null

    /** 最近一次准备的转存任务 id。 */
    var transferId: String? = null
        private set

    fun start() {
        val s = _step.value as? Step.Confirm ?: return
        val account = s.account
        val ids = chosen().map { it.id }
        if (ids.size !in 1..LIMIT) {
            _step.value = s.copy(notice = OVER_LIMIT)
            return
        }
        val folder = target
        val path = targetPath
        val attempt = Attempt(account.id, folder.last().id, ids.toSet())
        // A retry of the identical attempt reuses the key; any change of account, folder or file
        // set draws a new one.
        tried.let { old -> if (old != null && old != attempt) { key = newKey(); tried = null } }
        transferId = null
        _step.value = Step.Running
        viewModelScope.launch {
            // Records the prepared transfer so each catch can judge key reuse by its state; it
            // stays null if preparation itself threw.
            var t: Transfer? = null
            val (transfer, result) = try {
                val prepared = platform.prepareTransfer(resource.id, account.id, folder.last().id, ids, key)
                t = prepared
                transferId = prepared.id
                // Both non-READY states are routed through Stop, so they get the same key handling
                // as other failures.
                if (prepared.state == "REVEAL_UNKNOWN") throw Stop("资源授权未完成，请重试")
                if (prepared.state != "READY") throw Stop("此任务已提交或授权未完成，请到转存记录查看")
                prepared to netdisk.transfer(prepared, ids)
            } catch (e: ApiError) {
                // `keyReusable` decides from the prepared state and the error code whether the
                // same key may be sent again.
                keep(keyReusable(t?.state, e.code), attempt)
                _step.value = when {
                    // A 401 ends the local session and asks for sign-in again.
                    e.status == 401 -> {
                        session.end()
                        Step.NeedSignIn
                    }
                    e.code == "vip_required" -> Step.NeedVip
                    else -> Step.Failed(e.message.orEmpty())
                }
                return@launch
            } catch (e: NetdiskException) {
                keep(keyReusable(t?.state, null), attempt)
                _step.value = Step.Failed(e.message.orEmpty(), e.kind)
                return@launch
            } catch (e: Stop) {
                keep(keyReusable(t?.state, null), attempt)
                _step.value = Step.Failed(e.message.orEmpty())
                return@launch
            }
            // After a completed netdisk transfer, the key is always replaced, so the next transfer
            // never reuses it.
            key = newKey()
            tried = null

            // 本机记下这次转存的目标目录；提交成功才记为上次的目录。
            store.rememberFolder(transfer.id, path)
            if (result.state == "SUBMITTED") store.saveLastTarget(account.id, folder)

            // 回报结果；失败则在完成页提示去转存记录同步。
            val stickyOk = try {
                // stickyOk is false only when `reportResult` throws ApiError; an ack failure is
                // swallowed.
                platform.reportResult(transfer.id, result.state, result.message)
                try {
                    netdisk.ack(listOf(transfer.id))
                } catch (e: NetdiskException) {
                    // ack 失败不影响完成页。
                }
                true
            } catch (e: ApiError) {
                false
            }
            // count is the number of ids sent, not the total number of loaded files.
            _step.value = Step.Done(result, note = if (stickyOk) "" else UNSTICKY_NOTE, path = path, count = ids.size)
        }
    }

    // Local signal that carries a user-facing message from the prepared-state checks into the
    // failure path.
    private class Stop(message: String) : Exception(message)

    /** 可复用就记下这次尝试，否则换新 key。 */
    private fun keep(reusable: Boolean, attempt: Attempt) {
        /**
         * Keeping the attempt lets an identical retry in `start()` reuse the current key.
         */
        if (reusable) tried = attempt else { key = newKey(); tried = null }
    }

    // The result follows the order of loadedFiles, not the order of selection.
    private fun chosen(): List<SourceFile> = _selected.value.let { ids -> loadedFiles.filter { it.id in ids } }

    // When preselect proposes more than LIMIT files, nothing is preselected.
    private fun preselected(files: List<SourceFile>): Set<String> =
        preselect(resource, files, detail.media.id, season)
            .takeIf { it.size <= LIMIT }.orEmpty().toSet()

    companion object {
        // Upper bound enforced both in `donePicking` and in `start()`.
        private const val LIMIT = 100
        private const val OVER_LIMIT = "请选取 1–100 个文件或目录"

        /** 结果回报失败时的提示。 */
        private const val UNSTICKY_NOTE = "本机已保存，请在转存记录中刷新同步，无需重新提交"

        /** 例如 3 个选了 2 个：「已选 2 / 共 3 项」。 */
        private fun filesText(chosen: Int, total: Int): String = "已选 $chosen / 共 $total 项"

        /**
         * 失败后同一把 key 能否再用：任务已备好（READY）或授权未定（REVEAL_UNKNOWN）时沿用，重试拿回同一笔任务；
         * 准备请求本身结果不明（网络中断、回包无效）时也沿用，免得服务端重复建任务；其余换新 key。
         */
        fun keyReusable(state: String?, code: String?): Boolean = when (state) {
            null -> code == "network" || code == "response"
            "READY", "REVEAL_UNKNOWN" -> true
            else -> false
        }
    }
}
