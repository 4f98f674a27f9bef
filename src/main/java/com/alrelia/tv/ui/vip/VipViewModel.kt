/*
 * Maps order state codes to display labels and lists which of them count as open.
 */
package com.alrelia.tv.ui.vip

val orderStateLabel = mapOf(
  "CREATING" to "正在创建",
  "CREATE_UNKNOWN" to "创建待核对",
  "PENDING" to "待支付",
  "PAID" to "已支付",
  "EXPIRED" to "已过期",
  "REFUNDED" to "已退款",
  "REVIEW_REQUIRED" to "待人工核对",
)

private val openStates = setOf("CREATING", "CREATE_UNKNOWN", "PENDING", "REVIEW_REQUIRED")
