/*
 * Checks how a drive error body becomes a failure kind and a user message. Both read a code and a
 * message text from the first usable key. The kind applies code rules before message rules, in a
 * fixed priority. failureMessage joins advice for the kind with the drive's own text and code.
 * adviceKind reads the kind back from such a message.
 */
package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.netdisk.FailureKind.LoginExpired
import com.alrelia.tv.core.netdisk.FailureKind.NoSpace
import com.alrelia.tv.core.netdisk.FailureKind.NotShareable
import com.alrelia.tv.core.netdisk.FailureKind.Other
import com.alrelia.tv.core.netdisk.FailureKind.ShareInvalid
import com.alrelia.tv.core.netdisk.FailureKind.Verification
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FailureTest {
    private fun body(json: String) = Json.parseToJsonElement(json)
    /**
     * Parses the JSON and classes it in one step.
     */
    private fun kind(json: String) = failureKind(body(json))

    @Test
    fun kindsFollowCodeThenMessageRulesInPriorityOrder() {
        val cases = listOf(
            """{"code":40100001,"message":"空间不足"}""" to LoginExpired,
            """{"message":"登录已过期，请重新登录"}""" to LoginExpired,
            """{"errno":30002,"error":"分享已取消"}""" to Verification,
            """{"message":"need CAPTCHA"}""" to Verification,
            """{"message":"网盘空间已满"}""" to NoSpace,
            """{"message":"文件违规"}""" to NotShareable,
            """{"message":"链接已过期"}""" to ShareInvalid,
            """{"message":"提取码验证失败"}""" to ShareInvalid,
            """{"message":"请先验证手机"}""" to Verification,
            """{"code":40200000,"message":"未知错误"}""" to Other,
        )
        // Each case's JSON doubles as the assertion message, so a failure names its row.
        cases.forEach { (json, expected) -> assertEquals(json, expected, kind(json)) }
    }

    @Test
    fun codeAndTextComeFromTheFirstUsableKey() {
        // a null or non-numeric code falls through to the next key; numeric strings are trimmed
        assertEquals(LoginExpired, kind("""{"code":null,"errno":"x","errcode":" 40100005 "}"""))
        // a non-string or blank message falls through to the next key
        assertEquals(NoSpace, kind("""{"message":5,"error":" ","error_msg":"空间不足"}"""))
        // A body that is not an object yields Other.
        assertEquals(Other, kind("""[1]"""))
    }

    @Test
    fun messageJoinsAdviceDetailAndCodeAndMapsBackToItsKind() {
        // errno may be a numeric string. The newline inside the message is removed in the output.
        val space = failureMessage(body("""{"errno":"5","message":"空间\n不足"}"""))
        assertEquals("115 空间不足，请清理网盘或扩容后重试（115：空间不足，错误 5）", space)
        assertEquals(NoSpace, adviceKind(space))
        assertEquals("115 拒绝了请求，请检查登录、空间和分享状态（115：坏）", failureMessage(body("""{"message":"坏"}""")))
        // A code alone still appends the error number.
        assertEquals("115 拒绝了请求，请检查登录、空间和分享状态（错误 7）", failureMessage(body("""{"code":7}""")))
        assertEquals("115 拒绝了请求，请检查登录、空间和分享状态", failureMessage(body("{}")))
        // Text that carries none of the advice phrases maps to no kind.
        assertNull(adviceKind("网络错误"))
        // the 115 text is cut to 120 code points
        val long = failureMessage(body("""{"message":"${"😀".repeat(130)}"}"""))
        val detail = long.substringAfter("115：").removeSuffix("）")
        assertEquals(120, detail.codePointCount(0, detail.length))
    }
}
