/*
 * Defines the typed contract through which the app reaches its backend, covering sign-in state,
 * browsing, search, the watch list, transfers, reports, wishes, VIP, payments and TV login. Every
 * network-facing member is a suspend function that returns a typed model, so callers must invoke
 * it from a coroutine. Only takeSignOut and imageUrl are ordinary calls.
 */
package com.alrelia.tv.core.api

/**
 * 类型化的下游契约。
 */
interface Platform {
    // 鉴权生命周期
    suspend fun adopt(tokens: Tokens)
    /**
     * The nullable result means callers must handle a call that yields no session.
     */
    suspend fun session(): Session?
    suspend fun signOut()
    /**
     * This is not a suspend function, so plain code can read it, and a null result means no
     * ApiError is reported.
     */
    fun takeSignOut(): ApiError?

    // 首页。
    suspend fun home(kind: String): Home

    // 片目录。
    suspend fun catalog(filters: Map<String, String>, page: Int): Page<Media>

    // 搜索。
    suspend fun search(q: String): SearchResult
    suspend fun searchInitials(code: String): SearchResult

    // 详情。
    suspend fun detail(id: String): MediaDetail
    suspend fun person(id: Long): PersonPage

    // 待看。
    suspend fun watchlist(): Watchlist
    suspend fun addWatch(mediaId: String): WatchAdded
    suspend fun removeWatch(mediaId: String)
    suspend fun seenWatch(mediaId: String)

    // 转存。
    suspend fun resourceFiles(id: String): ResourceFiles
    /**
     * targetCid names the target folder; fileIds selects any number of files for the transfer.
     */
    suspend fun prepareTransfer(resourceId: String, accountId: String, targetCid: String, fileIds: List<String>, key: String): Transfer
    suspend fun versionContents(id: String): VersionContents

    // 资源回执与反馈。
    suspend fun reportResult(id: String, state: String, detail: String)
    /**
     * Unlike reportProblem, this returns the resulting MyReport, the same type that myReports
     * lists.
     */
    suspend fun sendTitleReport(mediaId: String, reason: String, note: String): MyReport
    suspend fun myReports(): List<MyReport>
    suspend fun reportProblem(id: String, reason: String, note: String)
    suspend fun titleReportOpen(mediaId: String): Boolean

    // 求片。
    suspend fun sendWish(title: String, note: String): Wish

    // 客服渠道。
    suspend fun contact(): Contact

    // 应用更新。
    suspend fun appRelease(platform: String): AppReleaseInfo

    // VIP 总账。
    suspend fun vipLedger(): VipLedger

    // 兑换码开通会员。
    suspend fun activateCode(code: String): CodeActivationResult

    // 扫码登录 TV：startTvLogin 发起，pollTvLogin 轮询结果。
    suspend fun startTvLogin(): TvLogin
    suspend fun pollTvLogin(deviceCode: String): TvPoll

    // 套餐。
    suspend fun plans(): List<Plan>

    // 订单。
    suspend fun createOrder(planId: String, key: String): Order
    /**
     * pay and syncOrder both take an order id and, like createOrder, return an Order.
     */
    suspend fun pay(orderId: String, channel: String): Order
    suspend fun syncOrder(orderId: String): Order
    suspend fun orders(): List<Order>

    // 我的求片与转存记录。
    suspend fun myWishes(): MyWishes
    /**
     * Returns the same Transfer type that prepareTransfer yields.
     */
    suspend fun transfers(): List<Transfer>

    // 把图片路径拼成可加载的 URL。
    fun imageUrl(path: String?, size: String): String
}
