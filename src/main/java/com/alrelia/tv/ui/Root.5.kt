/*
 * Runs the app's startup and return-to-foreground routines, each reloading the session and then
 * the watchlist in order, and reads the home "hot" shelf through the shared home cache. Errors are
 * swallowed so that one failing step never stops the steps after it.
 */
package com.alrelia.tv.ui

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.ui.records.syncTransfers
import java.io.IOException

/**
 * 首页 "hot" 分区的条目。
 *
 * [homeCache] 里没有首页数据时拉取一次并写入缓存；首页里没有 "hot" 分区则返回空列表。
 */
suspend fun hotList(deps: Deps): List<Media> {
    val home = deps.homeCache[""] ?: deps.platform.home("").also { deps.homeCache[""] = it }
    return home.shelves.firstOrNull { it.key == "hot" }?.items.orEmpty()
}

/**
 * The session is reloaded first so that the login check before syncing transfers sees the
 * refreshed state.
 */
private suspend fun startUp(deps: Deps) {
    try { deps.session.reload() } catch (_: ApiError) {}
    readWatchlist(deps)
    try { deps.netdisk.checkAccount() } catch (_: NetdiskException) {}
    // 仅在已登录时同步网盘转存记录。
    if (deps.session.session.value != null) {
        try { syncTransfers(deps.platform, deps.netdisk) } catch (_: ApiError) {} catch (_: NetdiskException) {}
    }
}

/** App 回到前台：通知更新检查 -> 重新加载登录态 -> 刷新 watchlist。 */
suspend fun inFront(deps: Deps) {
    // When no update checker is present this whole step is skipped, and resumed always runs before
    // checkIfDue.
    deps.updates?.let {
        it.resumed()
        it.checkIfDue()
    }
    try { deps.session.reload() } catch (_: ApiError) {} catch (_: IOException) {}
    readWatchlist(deps)
}

private suspend fun readWatchlist(
    deps: Deps,
) {
    // 刷新失败时忽略错误。
    try { deps.watch.refresh() } catch (_: ApiError) {} catch (_: IOException) {}
}
