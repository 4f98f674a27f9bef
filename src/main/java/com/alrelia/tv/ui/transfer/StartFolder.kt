/*
 * Turns the saved default folder into a breadcrumb path from the root, or returns null when that
 * folder has vanished.
 */
package com.alrelia.tv.ui.transfer

import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.core.netdisk.Netdisk

// ===== 起始目录解析 =====
const val DEFAULT_GONE = "默认转存目录找不到了，已改成根目录"

// 115 根目录
val ROOT = Crumb("0", "根目录")

// 默认目录若已不存在（返回路径末尾与保存的目录不符），返回 null
suspend fun currentPath(netdisk: Netdisk, stored: List<Crumb>): List<Crumb>? {
    val last = stored.lastOrNull()
    // No saved folder, or the root itself, needs no lookup.
    if (last == null || last.id == ROOT.id) return listOf(ROOT)
    val path = netdisk.directories(last.id, 0L).path
    // For example, a saved [root, A] with a fetched path ending in A gives root plus that path
    // with any root crumbs removed, so root appears once.
    return if (path.lastOrNull()?.id == last.id) listOf(ROOT) + path.filter { it.id != ROOT.id } else null
}
