/*
 * Shared API constants: an 8 MiB body cap, the JSON media type, a network error message, and fixed
 * session-code and auth-path sets.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

private const val BODY_LIMIT = 8L * 1024 * 1024
/**
 * Extra keys are ignored, invalid or null inputs fall back to defaults, and null fields are
 * omitted when encoding.
 */
val apiJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }
private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
private const val NETWORK_MESSAGE = "连接失败，请检查网络后重试；付款或转存请先查询结果"
private val KICKED_CODES = setOf("session_evicted", "session_revoked")
private val AUTH_PATHS = setOf("/auth/login", "/auth/register", "/auth/refresh")
