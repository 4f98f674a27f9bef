/*
 * Turns account data into display text: a masked email, a label for a redemption state, and a
 * sponsorship line whose dates come from a formatter the caller supplies.
 */
package com.alrelia.tv.core.display

import com.alrelia.tv.core.api.Vip

/**
 * 邮箱掩码：本地名只露前一半（最多 4 个码点）+ `***`，域名原样保留。
 */
fun maskEmail(email: String): String {
    val at = email.lastIndexOf('@')
    if (at < 0) return email
    val local = email.substring(0, at)
    // Keeps half the local part, rounded up and capped at 4: "alice" has 5 code points, so keep is
    // 3 and the result is "ali***@" plus the domain.
    val keep = minOf(4, (local.codePointCount(0, local.length) + 1) / 2)
    // 按码点截取，避免把 emoji 这类补充平面字符的代理对切成半边。
    val shown = String(local.codePoints().toArray(), 0, keep)
    val domain = email.substring(at + 1)
    return "$shown***@$domain"
}

/**
 * 兑换记录状态 → 用户可读标签：`SUBMITTED` 为已提交、`FAILED` 为失败，其余为待确认。
 */
fun recordState(state: String): String = when (state) {
    "SUBMITTED" -> "已提交"
    "FAILED" -> "失败"
    else -> "待确认"
}

/**
 * 赞助状态文字：生效 → 到期日；曾经生效、已过期 → 过期日；从未赞助 → 尚未赞助。
 */
fun sponsorValue(vip: Vip, date: (Long) -> String): String =
    if (vip.active) "${date(vip.expiresAt)} 到期"
    else if (vip.expiresAt > 0) "已于 ${date(vip.expiresAt)} 到期"
    else "尚未赞助"
