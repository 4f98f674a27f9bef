/*
 * Formats watchlist items for display: groupWatchlist splits them into WatchGroups, and the
 * helpers build per-item text lines.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.WatchItem
import java.util.Calendar

/**
 * 把清单分三组：
 * - updates：有更新的，按更新时间从新到旧
 * - ready：无更新、已有版本
 * - waiting：无更新、还没有版本
 */
fun groupWatchlist(items: List<WatchItem>): WatchGroups = WatchGroups(
    updates = items.filter { it.update != null }
        .sortedByDescending { it.update!!.at },
    ready = items.filter { it.update == null && it.versions > 0 },
    waiting = items.filter { it.update == null && it.versions == 0 },
)

/** 有更新的条目数。 */
fun updateCount(items: List<WatchItem>): Int = items.count { it.update != null }

/** 更新提示的一句：首次上架或新增版本；无更新时为空串。 */
fun updateLine(item: WatchItem): String {
    val up = item.update ?: return ""
    return (if (up.first) "已上架 · " else "新增 ") + versionTitle(up.version)
}

/**
 * Blank badge text is filtered out, so an item without a badge shows just e.g. "3 个版本".
 */
fun readyLine(item: WatchItem): String = listOf(
    badgeText(item.media.badge),
    "${item.versions} 个版本",
).filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * at and now are epoch seconds, since Calendar receives them multiplied by 1000.
 */
fun agoText(at: Long, now: Long): String {
    val d = now - at
    return when {
        // A future at makes d negative, which also shows 刚刚.
        d < 3600 -> "刚刚"
        // Integer division floors, so d = 7199 shows 1 小时前.
        d < 86400 -> "${d / 3600} 小时前"
        d < 604800 -> "${d / 86400} 天前"
        else -> {
            // Times a week old or more show a date in the default time zone, adding the year only
            // if it differs from now's year.
            val calendar = Calendar.getInstance().apply { timeInMillis = at * 1000 }
            val year = calendar.get(Calendar.YEAR)
            val date = "${calendar.get(Calendar.MONTH) + 1} 月 ${calendar.get(Calendar.DAY_OF_MONTH)} 日"
            val nowYear = Calendar.getInstance().apply { timeInMillis = now * 1000 }
                .get(Calendar.YEAR)
            if (year != nowYear) "$year 年 $date" else date
        }
    }
}
