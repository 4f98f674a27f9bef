package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.api.Transfer

/** 网盘门面。 */
interface Netdisk {
    /** 发起扫码登录，返回要显示的二维码内容。 */
    @Throws(NetdiskException::class)
    suspend fun startQr(): String

    /** 查扫码登录的最新状态。 */
    @Throws(NetdiskException::class)
    suspend fun pollQr(): QrPoll

    /** 校验当前 115 会话。 */
    suspend fun checkAccount(): AccountCheck

    /** 按 [plan] 转存 [selected] 中的条目，返回结构化结果。 */
    @Throws(NetdiskException::class)
    suspend fun transfer(plan: Transfer, selected: List<String>): TransferResult

    /** 列出 [cid] 下的目录，从 [offset] 起分页。 */
    suspend fun directories(cid: String, offset: Long): DirectoryPage

    /** 读取网盘账号档案。 */
    suspend fun account(): Profile?

    /** 解除当前 115 登录会话。 */
    suspend fun logout()

    /** 查询指定 ID 的转存结果。 */
    suspend fun journalResults(ids: List<String>): List<JournalResult>

    /** 确认指定 ID 的转存结果。 */
    suspend fun ack(ids: List<String>)
}
