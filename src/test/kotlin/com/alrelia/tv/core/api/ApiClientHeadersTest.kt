/*
 * Runs ApiClient against a local JDK HttpServer and checks the headers each request carries on the
 * wire. The server thread records each exchange in `seen` and answers from `replies`. It adds an
 * X-Server-Time header when `serverTime` is set. Tests set these fields before calling the client,
 * then read `seen` with take(), which blocks until the server has recorded the request. Signatures
 * are recomputed with RequestSignerTest.expected over the method, target, headers and body that
 * actually arrived, so any gap between what was signed and what was sent fails the test.
 */
package com.alrelia.tv.core.api

import com.alrelia.tv.core.api.RequestSignerTest.Companion.expected
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The header set ApiClient puts on the wire: device headers, caller headers, bearer, content type, signature. */
class ApiClientHeadersTest {
    /**
     * One recorded request. The target keeps the raw, still-encoded path plus query. Header names
     * are lowercased so lookups do not depend on how HttpServer cases them, and only the first
     * value of each header is kept.
     */
    private class Seen(val method: String, val target: String, val headers: Map<String, String?>, val body: ByteArray)

    /**
     * Filled on the server's handler thread and drained on the test thread, hence a blocking
     * queue.
     */
    private val seen = LinkedBlockingQueue<Seen>()
    /**
     * When non-null, every reply carries this value as X-Server-Time. When null, replies carry no
     * clock header.
     */
    private var serverTime: Long? = null
    /**
     * Consumed first in, first out, one entry per incoming request. Once empty, each request gets
     * 200 with {"data":{}}.
     */
    private val replies = LinkedBlockingQueue<Pair<Int, String>>()
    /**
     * Port 0 lets the OS pick a free port. The server is declared and started before `client`, so
     * server.address.port is already bound when the client's base URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // The "?" is added only when a query exists, so "/me" stays "/me" rather than "/me?".
            seen.add(Seen(ex.requestMethod, ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""),
                ex.requestHeaders.keys.associate { it.lowercase() to ex.requestHeaders.getFirst(it) }, body))
            serverTime?.let { ex.responseHeaders.add("X-Server-Time", it.toString()) }
            // poll() does not block, which is what lets the default reply apply when no reply is
            // queued.
            val (status, text) = replies.poll() ?: (200 to """{"data":{}}""")
            val reply = text.toByteArray()
            // The exact byte length is declared before the body is written.
            ex.sendResponseHeaders(status, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        start()
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    @After fun stop() = server.stop(0)

    /**
     * The same key feeds both the client's signer and signatureValid, so a valid signature means
     * the client MACed exactly what was received.
     */
    private val key = "header-test-key".toByteArray()
    private val device = mapOf("X-Device-Id" to "d1", "X-Device-Kind" to "tv", "X-App-Version" to "0.3.1")
    private val client = ApiClient(
        "http://127.0.0.1:${server.address.port}/", MemoryTokens(), deviceHeaders = device, signer = RequestSigner("tv", key),
    )

    /**
     * getValue throws if the header is absent and !! throws if its value is null, so an unsigned
     * request fails here rather than comparing against null.
     */
    private fun Seen.signatureValid() = headers["x-sign"] == expected(
        key, method, target, headers.getValue("x-sign-time")!!.toLong(), headers.getValue("x-sign-nonce")!!, body,
    )

    @Test
    fun postCarriesDeviceAndSigningHeadersOverItsExactBody() = runBlocking {
        // The encoded space in the query checks that "%20" reaches the wire and the signature
        // undecoded. The caller headers include a forged X-Sign-Key, which must lose to the
        // signer's.
        client.request<JsonElement>(
            "/transfers/prepare?x=a%20b", method = "POST", body = buildJsonObject { put("n", 1) },
            headers = mapOf("X-Device-Id" to "caller", "X-Sign-Key" to "forged", "Idempotency-Key" to "k1"),
        )
        val req = seen.take()
        assertEquals("/api/v1/transfers/prepare?x=a%20b", req.target)
        assertEquals("""{"n":1}""", String(req.body))
        assertEquals("application/json; charset=utf-8", req.headers["content-type"])
        // caller headers beat device headers; signer headers beat both
        assertEquals("caller", req.headers["x-device-id"])
        assertEquals("tv", req.headers["x-sign-key"])
        assertEquals("k1", req.headers["idempotency-key"])
        assertEquals("0.3.1", req.headers["x-app-version"])
        // No tokens have been adopted yet, so no bearer header is sent.
        assertNull(req.headers["authorization"])
        val now = System.currentTimeMillis() / 1000
        // No server clock has been seen yet, so the stamp must sit within 5 seconds of the local
        // clock.
        assertTrue(req.headers.getValue("x-sign-time")!!.toLong() in now - 5..now + 5)
        assertTrue(req.signatureValid())
    }

    @Test
    fun getSendsBearerSignsTheEmptyBodyAndFollowsTheServerClock() = runBlocking {
        client.adopt(Tokens("acc-1", "ref-1"))
        // The server clock runs 10,000 s ahead. The first reply carries it, and the client must
        // apply the offset to the second request.
        serverTime = System.currentTimeMillis() / 1000 + 10_000
        client.request<JsonElement>("/me")
        client.request<JsonElement>("/me")
        val first = seen.take()
        val second = seen.take()
        assertEquals("Bearer acc-1", first.headers["authorization"])
        assertNull(first.headers["content-type"])
        // A GET sends zero bytes and no content type. signatureValid then covers the SHA-256 of an
        // empty body.
        assertEquals(0, first.body.size)
        assertTrue(first.signatureValid())
        // the second request is stamped with the offset the first reply carried
        assertTrue(second.headers.getValue("x-sign-time")!!.toLong() >= serverTime!! - 5)
        assertTrue(second.signatureValid())
    }

    @Test
    fun anAppClockRefusalIsReplayedOnceFreshlySignedOnTheServerClock() = runBlocking {
        val clock = 403 to """{"error":{"code":"app_clock","message":"时间不同步"}}"""
        serverTime = System.currentTimeMillis() / 1000 + 10_000
        // Only the first request is refused. The replay gets the default 200, so the single
        // request call succeeds.
        replies += clock
        client.request<JsonElement>("/me")
        // One client call produced two requests on the wire: the refused one and its replay.
        val (refused, replay) = seen.take() to seen.take()
        // A fresh nonce shows the replay was re-signed rather than resent unchanged.
        assertNotEquals(refused.headers["x-sign-nonce"], replay.headers["x-sign-nonce"])
        assertTrue(replay.headers.getValue("x-sign-time")!!.toLong() >= serverTime!! - 5)
        assertTrue(replay.signatureValid())

        // Returns the ApiError code, or null if the request succeeds.
        suspend fun refusal(client: ApiClient) =
            try { client.request<JsonElement>("/me"); null } catch (e: ApiError) { e.code }
        // Both the request and its replay are refused. The second refusal is thrown, with no third
        // attempt.
        replies += listOf(clock, clock)
        assertEquals("a second refusal is thrown", "app_clock", refusal(client))
        // The earlier takes emptied the queue, so this counts only the two requests of this round.
        assertEquals(2, seen.size)
        seen.clear()
        replies += clock
        // This client has no signer, and its refusal is thrown after a single request.
        assertEquals("an unsigned request is not replayed", "app_clock", refusal(ApiClient("http://127.0.0.1:${server.address.port}/", MemoryTokens())))
        assertEquals(1, seen.size)
    }

    private class MemoryTokens : TokenStore {
        @Volatile var value: String? = null
        override suspend fun get() = value
        override suspend fun set(value: String?) { this.value = value }
    }
}
