/*
 * Builds HMAC-SHA256 request-signing headers: pathAndQuery derives the signed target from an
 * HttpUrl, headers draws a fresh nonce, and sign hashes the body and MACs the canonical string
 * with the stored key.
 */
package com.alrelia.tv.core.api

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl

/**
 * 接口签名。
 *
 * 每个请求带 4 个头：
 *   X-Sign-Key  — keyId
 *   X-Sign-Time — 时间戳
 *   X-Sign-Nonce — 随机 hex
 *   X-Sign      — HMAC-SHA256 签名
 *
 * canonical = "ATOM-SIGN-1\n{METHOD}\n{pathAndQuery}\n{time}\n{nonce}\n{bodySha256Hex}"
 * X-Sign = HMAC-SHA256(key, canonical).hex()
 *
 * pathAndQuery = 编码后的路径 + '?' + 编码后的 query（query 为空则省略）。
 */
class RequestSigner(private val keyId: String, key: ByteArray) {

    /**
     * Copied so later changes to the caller's array cannot alter signatures.
     */
    private val key = key.copyOf()
    private val random = SecureRandom()

    companion object {
        /** 路径 + 非空 query（均为已编码形式）。 */
        fun pathAndQuery(url: HttpUrl): String {
            val path = url.encodedPath
            val q = url.encodedQuery
            // For path /a/b with query x=1 this yields /a/b?x=1, while an empty or absent query
            // gives /a/b with no trailing '?'.
            return path + if (q.isNullOrEmpty()) "" else "?$q"
        }

        // Lowercase, two digits per byte, so a 32-byte digest becomes 64 characters.
        private fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it) }
    }

    /** 算签名（纯函数）。body = 请求体字节，无则空字节。 */
    fun sign(method: String, pathAndQuery: String, time: Long, nonce: String, body: ByteArray): String {
        val bodySha = MessageDigest.getInstance("SHA-256").digest(body)
        val canonical =
            "ATOM-SIGN-1\n$method\n$pathAndQuery\n$time\n$nonce\n${hex(bodySha)}"
        // A new Mac per call leaves sign with no shared mutable state.
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }
        return hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
    }

    /** 给一个请求生成 4 个签名头，nonce 现场随机。 */
    fun headers(method: String, pathAndQuery: String, time: Long, body: ByteArray): Map<String, String> {
        // 16 random bytes become a 32-character hex nonce.
        val nonceBytes = ByteArray(16).also { random.nextBytes(it) }
        val nonce = hex(nonceBytes)
        return mapOf(
            "X-Sign-Key" to keyId,
            "X-Sign-Time" to time.toString(),
            "X-Sign-Nonce" to nonce,
            "X-Sign" to sign(method, pathAndQuery, time, nonce, body),
        )
    }
}
