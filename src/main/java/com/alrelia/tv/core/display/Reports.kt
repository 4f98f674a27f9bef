/*
 * Turns MyReport records into display labels and tracks whether a reply is unread. Titles, kinds
 * and reasons are mapped to fixed labels. seenAfter and unreadReply work as a pair: the first
 * folds a list into a read marker, and the second compares a reply time with that marker.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.MyReport

internal const val DELETED_TITLE = "影片已删除"

internal val titleReportReasons = linkedMapOf(
    "wrong" to "资源不对",
    "poor" to "资源不好",
)

internal val transferReportReasons = linkedMapOf(
    "transfer_failed" to "转存失败",
    "files_missing" to "文件缺失或损坏",
    "wrong_content" to "内容与影片不符",
    "share_invalid" to "分享已失效",
    "other" to "其他",
)

/** Falls back to [DELETED_TITLE] when the report has no media or the title is empty. */
internal fun reportTitle(r: MyReport): String = r.media?.title?.takeIf(String::isNotEmpty) ?: DELETED_TITLE

internal fun reportKind(r: MyReport): String = if (r.kind == "media") "影片反馈" else "转存反馈"

/**
 * Media reports use the title reasons and all other kinds use the transfer reasons; an unknown
 * code is shown as the raw reason string.
 */
internal fun reportReasonText(r: MyReport): String =
    (if (r.kind == "media") titleReportReasons else transferReportReasons)[r.reason] ?: r.reason

internal fun reportSummary(r: MyReport): String {
    // An open report always reads as in progress, even if it already carries a reply.
    val state = when {
        r.state == "open" -> "处理中"
        r.reply != "" -> "已回复"
        else -> "已处理"
    }
    return "${reportTitle(r)} · $state"
}

/** Advances the read marker to the latest update of a resolved report that has a reply. */
internal fun seenAfter(items: List<MyReport>, replyAt: Long): Long =
    items.fold(replyAt) { seen, item ->
        if (item.state == "resolved" && item.reply != "" && item.updatedAt > seen) item.updatedAt else seen
    }

internal fun unreadReply(replyAt: Long, seen: Long): Boolean = replyAt > seen
