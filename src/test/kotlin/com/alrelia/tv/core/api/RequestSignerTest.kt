/*
 * Checks RequestSigner against a computation that shares none of its code. The checks are a fixed
 * known answer for one input, the headers it emits, and the path-and-query helper. The companion's
 * expected() rebuilds the canonical string and MACs it with the JDK's HmacSHA256.
 * ApiClientHeadersTest also calls it to verify signatures seen on the wire.
 */
package com.alrelia.tv.core.api

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signing rule: X-Sign = hex HMAC-SHA256(key, canonical), canonical as documented for the platform. */
class RequestSignerTest {
    private val key = "test-key-0123456789".toByteArray()

    @Test
    fun signatureIsTheHmacOfTheCanonicalString() {
        // A known answer, worked out apart from this code for the canonical string documented above.
        assertEquals(
            "6f75374c09dc02acef0d28d8f7144a5a2cd6ba3e0e47e17424cc86126b269522",
            RequestSigner("tv", key).sign("POST", "/api/v1/x?y=1", 1700000000, "ab".repeat(16), """{"a":1}""".toByteArray()),
        )
    }

    @Test
    fun headersCarryKeyIdTimeAndAFreshNonceTheSignatureCovers() {
        // The caller's array is zeroed after construction. If the signer kept a reference to it,
        // it would MAC with an all-zero key and the final comparison against `key` would fail.
        val callerKey = key.copyOf()
        val signer = RequestSigner("tv", callerKey)
        callerKey.fill(0) // the signer keeps its own copy
        // Identical inputs twice, so the nonce is the only header that may differ between the two
        // results.
        val first = signer.headers("GET", "/api/v1/me", 42, ByteArray(0))
        val second = signer.headers("GET", "/api/v1/me", 42, ByteArray(0))

        assertEquals("tv", first["X-Sign-Key"])
        assertEquals("42", first["X-Sign-Time"])
        val nonce = first.getValue("X-Sign-Nonce")
        // The nonce must be exactly 32 lowercase hex characters.
        assertTrue(nonce, nonce.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(nonce, second["X-Sign-Nonce"])
        assertEquals(expected(key, "GET", "/api/v1/me", 42, nonce, ByteArray(0)), first["X-Sign"])
    }

    @Test
    fun pathAndQueryKeepsTheEncodedFormAndDropsAnEmptyQuery() {
        // Percent-escapes in both path and query are kept as sent, not decoded.
        assertEquals("/api/v1/a%20b?q=%E4%B8%AD&x=1", RequestSigner.pathAndQuery("http://h/api/v1/a%20b?q=%E4%B8%AD&x=1".toHttpUrl()))
        // A bare trailing "?" with an empty query yields the same target as no query at all.
        assertEquals("/api/v1/me", RequestSigner.pathAndQuery("http://h/api/v1/me?".toHttpUrl()))
        assertEquals("/api/v1/me", RequestSigner.pathAndQuery("http://h/api/v1/me".toHttpUrl()))
    }

    companion object {
        /**
         * Two lowercase hex digits per byte. Java's formatter treats a negative Byte as unsigned,
         * so -1 gives "ff".
         */
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** The documented canonical string, MACed here without the code under test. */
        fun expected(key: ByteArray, method: String, target: String, time: Long, nonce: String, body: ByteArray): String {
            val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body))
            // Fields are joined by "\n" after the fixed tag, with the body as the hex SHA-256 of
            // its bytes. An empty body still contributes the hash of zero bytes.
            val canonical = "ATOM-SIGN-1\n$method\n$target\n$time\n$nonce\n$bodyHash"
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            return hex(mac.doFinal(canonical.toByteArray()))
        }
    }
}
