/*
 * File-private display messages, plus STALL_MS, which is 10,000 ms, ten seconds.
 */
package com.alrelia.tv.update

private const val CHECK_FAILED = "检查更新失败，请稍后重试"

private const val NETWORK_FAILED = "下载失败，请检查网络后重试"

private const val NOT_FINISHED = "安装没有完成"

private const val STALL_MS = 10_000L

private const val UP_TO_DATE = "已是最新版本"
