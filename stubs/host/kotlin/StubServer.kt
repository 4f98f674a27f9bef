/*
 * Stand-in server for tests and the local run: ONE server on 127.0.0.1 (free ports, http and https) that plays
 * both the platform API (under /api/v1, see PlatformStub.kt) and the 115 drive (see DriveStub.kt,
 * reached through Netdisk115's baseOverride). This file holds the start/stop surface, the small
 * router, the JSON helpers, the sign-in approval and payment pages, and the hooks tests use.
 */
package com.alrelia.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A refused call: the platform side answers it as {"error":{code,message}} with [status]. */
class Fail(val status: Int, val code: String, message: String) : Exception(message)

/** What a route answers: a status, a content type and the bytes. */
class Reply(val status: Int, val type: String, val bytes: ByteArray) {
    companion object {
        fun json(e: JsonElement, status: Int = 200) = Reply(status, "application/json; charset=utf-8", e.toString().toByteArray())
        fun html(title: String, text: String, status: Int = 200) = Reply(status, "text/html; charset=utf-8",
            "<!doctype html><meta charset=utf-8><title>${esc(title)}</title><h1>${esc(title)}</h1><p>${esc(text)}</p>".toByteArray())
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}

/** One request as the routes see it. */
class Call(val ex: HttpExchange, val params: List<String>, val query: Map<String, String>, val text: String) {
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
    val form: Map<String, String> by lazy { parseQuery(text) }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
}

/** A tiny router: "{}" in a pattern matches one path segment, handed over decoded in [Call.params]. */
class Router {
    private class Route(val method: String, val regex: Regex, val handle: (Call) -> Reply)
    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, handle: (Call) -> Reply) {
        val regex = Regex("^" + pattern.split("{}").joinToString("([^/]+)") { Regex.escape(it) } + "$")
        routes += Route(method, regex, handle)
    }

    /** Null when no route has the path; a route with the path but another method answers 405. */
    fun dispatch(ex: HttpExchange, path: String, text: String): Reply? {
        val matching = routes.filter { it.regex.matches(path) }
        if (matching.isEmpty()) return null
        val route = matching.firstOrNull { it.method == ex.requestMethod } ?: throw Fail(405, "method", "不支持的请求方法")
        val params = route.regex.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        return route.handle(Call(ex, params, parseQuery(ex.requestURI.rawQuery ?: ""), text))
    }
}

class StubServer private constructor(data: JsonObject) : AutoCloseable {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }

    /** The same routes over https (a self-signed certificate for 127.0.0.1): the app shows only https pay URLs. */
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
    }

    /** Base of the payment pages an order's pay_url names. */
    internal val payBase: String = "https://127.0.0.1:${https.address.port}"

    /** Base URL for ApiClient (the client appends /api/v1 itself). */
    val apiUrl: String = "http://127.0.0.1:${http.address.port}"

    /** Base for Netdisk115's baseOverride (`driveUrl.toHttpUrl()`): the same host serves the drive paths. */
    val driveUrl: String = apiUrl

    /** All state sits behind this one lock; every request and every hook takes it. */
    internal val lock = Any()
    internal val catalogue = Catalogue(data, tick())
    internal val drive = DriveStub(this)
    internal val platform = PlatformStub(this, data)

    private val router = Router().also { r ->
        platform.routes(r)
        drive.routes(r)
        r.add("GET", "/approve/tv/{}") { c -> platform.approve(c.params[0], c.query["email"]) }
        r.add("GET", "/approve/drive/{}") { c -> drive.approve(c.params[0], c.query["user"]) }
        r.add("GET", "/pay/{}") { _ -> Reply.html("支付不可用", "这是本地替身服务器，订单保持待支付，无法付款。") }
    }

    init {
        for (server in listOf(http, https)) {
            server.createContext("/") { ex -> serve(ex) }
            server.executor = pool
            server.start()
        }
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = ex.requestURI.rawPath
            synchronized(lock) { failing(path); router.dispatch(ex, path, text) } ?: notFound(path)
        } catch (f: Fail) {
            Reply.json(obj("error" to obj("code" to f.code, "message" to f.message)), f.status)
        } catch (e: Exception) {
            Reply.json(obj("error" to obj("code" to "stand_in", "message" to e.toString())), 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.responseHeaders.add("X-Server-Time", now().toString())
        // Each connection ends after its answer: the JDK server drops idle ones after 30 s, while
        // the app's client would keep them pooled for minutes and fail on the next call.
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun notFound(path: String): Reply =
        if (path.startsWith("/api/v1/")) throw Fail(404, "not_found", "接口不存在")
        else Reply.json(obj("state" to false, "errno" to 404, "error" to "接口不存在"), 404)

    override fun close() {
        http.stop(0)
        https.stop(0)
        pool.shutdownNow()
    }

    // ---- hooks for tests and the local run ----

    private val failNext = mutableMapOf<String, Int>()

    /** The next [times] calls of [path] (as requested, e.g. "/api/v1/search") answer 500. */
    fun failNext(path: String, times: Int = 1) = synchronized(lock) { failNext[path] = times }

    private fun failing(path: String) {
        val n = failNext[path] ?: return
        if (n <= 1) failNext.remove(path) else failNext[path] = n - 1
        throw Fail(500, "server", "服务器开小差了，请稍后再试")
    }

    /** A new platform account with a live session; the refresh token is what the app would have stored. */
    fun newAccount(email: String? = null, vipDays: Int = 0): Seeded = synchronized(lock) {
        val account = platform.account(email)
        if (vipDays > 0) platform.setVip(account.id, vipDays)
        Seeded(account.id, account.email, platform.issue(account.id).refresh)
    }

    /** Ends every session of [userId], as a sign-out elsewhere does: its access and refresh tokens answer 401. */
    fun endSessions(userId: String) = synchronized(lock) { platform.endSessions(userId) }

    /**
     * Adds [count] copies of title [id] (ids "$id-2"…, titles "<title> 2"…), each with a copy of its
     * first live resource, so lists run past a page and searches past the view-all bound.
     */
    fun copyTitle(id: String, count: Int) = synchronized(lock) { catalogue.copyTitle(id, count) }

    /** Makes [userId] VIP for [days] from now; 0 or less ends VIP. */
    fun setVip(userId: String, days: Int = 30) = synchronized(lock) { platform.setVip(userId, days) }

    /** Makes a resource marked "hidden" in the data visible now, so watchlists see an update. */
    fun publish(resourceId: String) = synchronized(lock) { catalogue.publish(resourceId, tick()) }

    /** How many order syncs (polls and queries) the server has answered. */
    val orderSyncs: Int get() = synchronized(lock) { platform.syncs }

    /** Adds titles to [userId]'s watchlist in order (the last is the newest), as another device would. */
    fun watch(userId: String, vararg mediaIds: String) = synchronized(lock) { platform.watch(userId, mediaIds.toList()) }

    /** Withdraws a title (its detail answers 404, its versions' contents 410) or, with [gone] false, brings it back. */
    fun withdraw(mediaId: String, gone: Boolean = true) = synchronized(lock) {
        if (gone) catalogue.withdrawn += mediaId else catalogue.withdrawn -= mediaId
    }

    /** Answers a report or a wish by id: its new state and reply text (times land in /me). */
    fun answer(id: String, state: String, reply: String) = synchronized(lock) { platform.answer(id, state, reply) }

    /** Names in a drive user's folder, folders and files alike, to check where a transfer landed. */
    fun driveNames(driveUserId: String, cid: String): List<String> = synchronized(lock) { drive.names(driveUserId, cid) }

    /** Ends [userId]'s sessions server-side: their tokens stop working and a refresh answers 401 session_revoked. */
    fun revokeSessions(userId: String) = synchronized(lock) { platform.revoke(userId) }

    /** Makes every TV sign-in code expire now (the next poll answers 410). */
    fun expireTvLogins() = synchronized(lock) { platform.expireTvLogins() }

    /** The URL the 115 page's newest QR code holds, as a phone reads it off the screen. */
    val driveQrUrl: String? get() = synchronized(lock) { drive.lastQr }

    /** The URL the sign-in page's newest QR code holds. */
    val signInQrUrl: String? get() = synchronized(lock) { platform.lastQr }

    /** The pay URL of the newest order that has one (what the pay QR holds). */
    val payUrl: String? get() = synchronized(lock) { platform.lastPayUrl }

    /** Answers [userId]'s newest report or wish as [answer] does; its id, or null when there is none. */
    fun answerNewest(userId: String, state: String, reply: String): String? =
        synchronized(lock) { platform.newest(userId)?.also { platform.answer(it, state, reply) } }

    /** Ends every 115 drive login the stand-in gave out. */
    fun expireDriveLogins() = synchronized(lock) { drive.expireLogins() }

    /** The /app/release answer for platform=tv: `latest` (null = no newer release) and min_version_code. */
    var release: JsonObject?
        get() = synchronized(lock) { platform.release }
        set(value) = synchronized(lock) { platform.release = value }
    var minVersionCode: Long
        get() = synchronized(lock) { platform.minVersionCode }
        set(value) = synchronized(lock) { platform.minVersionCode = value }

    /** Limits tests may lower: watchlist size, contents views per 24 h, access-token lifetime (s). */
    var watchlistLimit: Int
        get() = platform.watchlistLimit
        set(value) = synchronized(lock) { platform.watchlistLimit = value }
    var contentsLimit: Int
        get() = platform.contentsLimit
        set(value) = synchronized(lock) { platform.contentsLimit = value }
    var accessTtl: Int
        get() = platform.accessTtl
        set(value) = synchronized(lock) { platform.accessTtl = value }

    data class Seeded(val userId: String, val email: String, val refreshToken: String)

    companion object {
        /** Starts a server on a free port with the shipped catalogue (or [data] in the same shape). */
        fun start(data: JsonObject? = null): StubServer = StubServer(data ?: shippedData())

        fun shippedData(): JsonObject {
            val stream = StubServer::class.java.getResourceAsStream("/stubs/catalogue.json")
                ?: error("stubs/catalogue.json is not on the class path")
            return Json.parseToJsonElement(stream.use { it.readBytes().toString(Charsets.UTF_8) }).jsonObject
        }

        /** The local run: `java … com.alrelia.tv.stubs.StubServer` prints the URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println("stand-in listening on ${server.apiUrl}")
            Thread.currentThread().join()
        }
    }
}

// ---- helpers shared by the stand-in ----

internal fun now(): Long = System.currentTimeMillis() / 1000

private var lastTick = 0L
/** Milliseconds that never repeat, for the order of watch marks and published resources. */
@Synchronized internal fun tick(): Long = maxOf(System.currentTimeMillis(), lastTick + 1).also { lastTick = it }

private val random = SecureRandom()
private const val ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
internal fun token(n: Int, alphabet: String = ALNUM): String = String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
internal fun hex(n: Int): String = token(n, "0123456789abcdef")

internal fun parseQuery(raw: String): Map<String, String> = raw.split("&").filter { it.isNotEmpty() }.associate {
    val (k, v) = (it.split("=", limit = 2) + "").take(2)
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

/** Any Kotlin value (null, string, number, boolean, map, list, JSON) as JSON. */
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> error("no JSON form for $v")
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to js(it.second) })

internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonObject.num(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }
internal fun JsonObject.list(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
internal fun JsonObject.objs(key: String): List<JsonObject> = list(key).filterIsInstance<JsonObject>()
internal fun JsonObject.strs(key: String): List<String> = list(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
internal fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.associate { it.first to js(it.second) })
