/*
 * Builds the display strings for the sponsorship screen from session, ledger, plan and activation
 * data, with sponsorStatus feeding sponsorPageStatus and waitText feeding the redemption usage
 * lines.
 */
package com.alrelia.tv.ui.vip

import com.alrelia.tv.core.api.CodeActivation
import com.alrelia.tv.core.api.Redemption
import com.alrelia.tv.core.api.Session
import com.alrelia.tv.core.api.VipLedger
import com.alrelia.tv.ui.components.dateText

fun sponsorStatus(active: Boolean, expiresAt: Long): String = when {
  active -> "赞助有效期至 ${dateText(expiresAt)}"
  // A non-positive expiry with active false is treated as never having sponsored.
  expiresAt > 0L -> "赞助已于 ${dateText(expiresAt)} 到期"
  else -> "尚未赞助"
}

fun sponsorPageStatus(session: Session?, ledger: VipLedger?): String =
  if (session == null) {
    "登录后赞助"
  } else {
    // Ledger values, when a ledger is present, take priority over the session's vip fields.
    sponsorStatus(
      if (ledger != null) ledger.active else session.vip.active,
      if (ledger != null) ledger.expiresAt else session.vip.expiresAt,
    )
  }

/**
 * With both limits null the list is empty, so the unlimited fallback text is shown.
 */
fun planLimits(limit24h: Int?, limit30d: Int?): String = listOfNotNull(
  limit24h?.let { "24 小时 $it 部" },
  limit30d?.let { "30 天 $it 部" },
).joinToString(" · ").ifEmpty { "兑换不限" }

/**
 * Each unit rounds up: 90 gives 2 minutes, 3601 gives 2 hours, 172800 gives 2 days, and anything
 * under a minute shows 1 minute.
 */
fun waitText(seconds: Long): String = when {
  seconds < 3600 -> "${maxOf(1L, (seconds + 59) / 60)} 分钟"
  seconds < 172_800 -> "${(seconds + 3599) / 3600} 小时"
  else -> "${(seconds + 86_399) / 86_400} 天"
}

private fun usagePart(
  window: String,
  limit: Int,
  used: Int,
  resumesAt: Long,
  now: Long,
): String = if (resumesAt > 0L) {
  "${window}内的兑换已用完，约 ${waitText(resumesAt - now)}后恢复"
} else {
  "${window}内已兑换 $used/$limit 部"
}

fun redemptionLine(r: Redemption?, now: Long): String? {
  if (r == null) return null
  val parts = listOfNotNull(
    r.limit24h?.let { usagePart("24 小时", it, r.used24h, r.resumes24h, now) },
    r.limit30d?.let { usagePart("30 天", it, r.used30d, r.resumes30d, now) },
  )
  // This is null when neither window has a limit.
  return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
}

fun activationText(a: CodeActivation, now: Long): String = when {
  a.repeat -> "这个激活码已在你的账号激活过"
  else -> "激活成功：${a.planName} · ${a.days} 天，" +
    if (a.startsAt > now + 60) {
      "将于 ${dateText(a.startsAt)} 开始，有效期至 ${dateText(a.endsAt)}"
    } else {
      "赞助有效期至 ${dateText(a.endsAt)}"
    }
}
