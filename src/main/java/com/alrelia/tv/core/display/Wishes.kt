/*
 * Wish display helpers, plus the count and length limits for wishes.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Wish

/** 愿望数量与字数上限。 */
const val WISH_LIMIT = 5
const val WISH_TITLE_MAX = 100
const val WISH_NOTE_MAX = 500

/** 愿望状态的显示文案；未知状态原样返回。 */
fun wishStateText(w: Wish): String = when (w.state) {
    "found" -> "已上架"
    "missing" -> "没找到"
    "open" -> "处理中"
    else -> w.state
}

fun wishSummary(w: Wish): String = "${w.title} · ${wishStateText(w)}"

/** replyAt 与所有非 open 愿望的 updatedAt 取最大。 */
fun wishSeenAfter(items: List<Wish>, replyAt: Long): Long {
    var seen = replyAt
    // Open wishes are skipped, so only resolved ones can move the timestamp past replyAt.
    for (x in items) if (x.state != "open" && x.updatedAt > seen) seen = x.updatedAt
    return seen
}

/** 按码点截到 max 个字符，不会切开代理对。 */
fun capChars(text: String, max: Int): String =
    if (text.codePointCount(0, text.length) > max) {
        // offsetByCodePoints turns max code points into a UTF-16 index, e.g. one emoji plus one
        // letter with max 2 cuts at index 3.
        text.substring(0, text.offsetByCodePoints(0, max))
    } else {
        text
    }

/** 进行中的愿望是否已满额。 */
fun wishFull(open: Int): Boolean = open >= WISH_LIMIT
