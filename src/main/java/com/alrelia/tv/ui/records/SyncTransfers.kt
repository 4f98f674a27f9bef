/*
 * Fetches the pending transfers from the platform and passes them to reconcileTransfers with a
 * Recovery adapter, then returns its result. Through the adapter, journal results are read and
 * keys are acknowledged on the netdisk, while job results are reported back to the platform.
 */
package com.alrelia.tv.ui.records

import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.Recovery
import com.alrelia.tv.core.netdisk.reconcileTransfers

/**
 * 进记录页同步：拉取平台转存列表，再经 Recovery 与网盘断点日志对账后返回。
 */
suspend fun syncTransfers(platform: Platform, netdisk: Netdisk): List<Transfer> {
    val pending = platform.transfers()

    // 把网盘与平台接到 Recovery 上，供 reconcileTransfers 读取、回报与确认
    val recovery = object : Recovery {
        override suspend fun read(raws: List<String>) = netdisk.journalResults(raws)
        override suspend fun report(id: String, state: String, detail: String) {
            platform.reportResult(id, state, detail)
        }
        override suspend fun ack(keys: List<String>) = netdisk.ack(keys)
    }

    return reconcileTransfers(pending, recovery)
}
