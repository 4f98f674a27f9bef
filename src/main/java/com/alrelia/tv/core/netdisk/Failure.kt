/*
 * Turns a 115 JSON response body into a FailureKind and a Chinese message for the user. code and
 * text pull the business code and a cleaned message from fixed key lists. failureKind checks that
 * pair against rules in a fixed priority order. failureMessage puts the matching ADVICE text in
 * front of the 115 detail and code, which is why adviceKind can recover the kind by prefix.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Every kind that failureKind can return needs an entry here, because failureMessage reads this
 * map with getValue.
 */
private val ADVICE: Map<FailureKind, String> = mapOf(
    FailureKind.LoginExpired to "115 登录已过期，请在「我的」解除 115 账号后重新扫码登录",
    FailureKind.Verification to "115 要求安全验证，请先在 115 官方 App 完成验证后重试",
    FailureKind.NoSpace to "115 空间不足，请清理网盘或扩容后重试",
    FailureKind.NotShareable to "部分文件已被 115 限制分享，无法转存，请联系管理员更换资源",
    FailureKind.ShareInvalid to "分享已失效或访问码不正确，请联系管理员更新资源",
    FailureKind.Other to "115 拒绝了请求，请检查登录、空间和分享状态",
)

/** 把 JSON 体按 115 的业务码判成错误分类。 */
fun failureKind(body: JsonElement): FailureKind {
    // A missing code becomes 0, which matches no code rule, so the message alone decides the kind.
    val code = code(body) ?: 0L
    val message = text(body)
    // 先登录态：40100000-40200000 段或消息带"登录"+超时/过期/失效/重新登录。
    if (code in 40100000L..40199999L
        || (message.contains("登录") && message.hasAny("超时", "过期", "失效", "重新登录"))
    ) {
        return FailureKind.LoginExpired
    }

    // 安全验证：业务码 30002 或消息带 captcha。
    if (code == 30002L || message.lowercase().contains("captcha")) {
        return FailureKind.Verification
    }

    // 空间不足：消息带"空间"与"不足/已满/超出/上限" 任一。
    if (message.contains("空间") && message.hasAny("不足", "已满", "超出", "上限")) {
        return FailureKind.NoSpace
    }

    // 不可分享：消息带"不可分享/违规/禁止"。
    if (message.hasAny("不可分享", "违规", "禁止")) {
        return FailureKind.NotShareable
    }

    // 分享失效：（分享|链接 + 取消/过期/失效/不存在/已删除）或（提取码|访问码|接收码 + 错误/不正确/失败/过期/失效）。
    val shareInvalid = (message.hasAny("分享", "链接") && message.hasAny("取消", "过期", "失效", "不存在", "已删除"))
            || (message.hasAny("提取码", "访问码", "接收码") && message.hasAny("错误", "不正确", "失败", "过期", "失效"))
    if (shareInvalid) {
        return FailureKind.ShareInvalid
    }

    // This broad check runs last, so a message with 提取码 and 验证失败 is already taken as ShareInvalid.
    if (message.contains("验证")) {
        return FailureKind.Verification
    }

    return FailureKind.Other
}

/** 由错误文案反查分类。 */
fun adviceKind(message: String): FailureKind? = ADVICE.entries.firstOrNull { message.startsWith(it.value) }?.key

/** 把 JSON 体映射成供用户看的中文文案（分类建议 + 115 原话 + 错误码）。 */
fun failureMessage(body: JsonElement): String {
    val base = ADVICE.getValue(failureKind(body))
    val detail = text(body)
    val code = code(body)
    // For detail 空间不足 and code 5, the suffix is （115：空间不足，错误 5）; with neither value, the advice
    // text stands alone.
    val suffix = when {
        detail.isNotEmpty() && code != null -> "（115：$detail，错误 $code）"
        detail.isNotEmpty() -> "（115：$detail）"
        code != null -> "（错误 $code）"
        else -> ""
    }
    return base + suffix
}

/** 从体里抓业务码：依次找 code / errno / errcode，取到首个即返。 */
private fun code(body: JsonElement): Long? {
    for (key in listOf("code", "errno", "errcode")) {
        // The first key whose value parses as a whole number wins; a string like " 42 " counts
        // after trimming, and a non-numeric one falls through to the next key.
        val primitive = at(body, key) as? JsonPrimitive ?: continue
        // JsonNull is itself a JsonPrimitive, so the cast above lets it through.
        if (primitive is JsonNull) continue
        val num = when {
            primitive.isString -> primitive.content.trim().toLongOrNull()
            else -> primitive.longOrNull
        }
        if (num != null) return num
    }
    return null
}

/** 从体里抓错误文本：依次找 message / error / error_msg；剥控制字符，截到 120 码点。 */
private fun text(body: JsonElement): String {
    for (key in listOf("message", "error", "error_msg")) {
        val primitive = at(body, key) as? JsonPrimitive ?: continue
        // Non-string or blank values move on to the next key, and the first usable string is
        // returned.
        val raw = primitive.takeIf { it.isString && it.content.isNotBlank() }?.content ?: continue
        return raw.filterControl(120) { cp -> !Character.isISOControl(cp) }.trim()
    }
    return ""
}

/** 按码点保留 keep 认可的字符（去掉换行/制表/NUL 等控制字符），最多保留 limit 个码点。 */
private fun String.filterControl(limit: Int, keep: (Int) -> Boolean): String {
    val builder = StringBuilder()
    var count = 0
    var index = 0
    // Only kept code points count toward limit, and a surrogate pair counts as one, so at most
    // limit non-control code points survive.
    while (index < length && count < limit) {
        val cp = codePointAt(index)
        if (keep(cp)) {
            builder.appendCodePoint(cp)
            count++
        }
        index += Character.charCount(cp)
    }
    return builder.toString()
}

/** 任一关键字是否出现在 text 里。 */
private fun String.hasAny(vararg keys: String): Boolean = keys.any { contains(it) }
