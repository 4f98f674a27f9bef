package com.alrelia.tv.core.api

import com.alrelia.tv.core.exchange
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

/*
 * Shared API constants: an 8 MiB body cap, the JSON media type, a network error message, and fixed
 * session-code and auth-path sets.
 */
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

/**
 * The only door to the backend. Owns base + access + refresh, unwraps the
 * {data}/{error} envelope, and rotates the token pair on 401.
 */
class ApiClient(
    base: String,
    private val store: TokenStore,
    http: OkHttpClient = OkHttpClient(),
    private val deviceHeaders: Map<String, String> = emptyMap(),
    private val signer: RequestSigner? = null,
) {
    val base: String = base.trimEnd('/')

    /// The session client: redirect-blind for every verb (bodies carry creds).
    private val http = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        // A retried POST re-runs bodies.
        .retryOnConnectionFailure(false)
        .readTimeout(0, TimeUnit.SECONDS) // 0 = none; active I/O is bounded below
        .writeTimeout(0, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS) // whole exchange: JSON only
        .build()

    /** Guards the session generation and the in-flight refresh slot. */
    private val lock = Any()
    /**
     * A coroutine Mutex, not the lock above, because writeCredentials holds it across suspending
     * work; runRefresh also takes and releases it empty just to wait until a write in progress has
     * finished.
     */
    private val writes = Mutex()

    /** Bumped on every adopt and sign-out; work from an older value is stale. */
    @Volatile
    private var generation: Int = 0

    /** The refresh currently running, keyed by the generation that started it. */
    private var refreshing: Pair<Int, Deferred<Unit>>? = null

    /** A refresh rejection that ended the session, handed out once. */
    private val kicked = AtomicReference<ApiError?>(null)

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope or any other refresh
     * started in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /// (server now) − (local now), seconds, from the X-Server-Time a response
    /// carried. Stamping from the local clock alone would keep any drift.
    @Volatile
    private var clockOffset: Long = 0

    /**
     * The in-memory access token, where empty means none: send then omits the Authorization
     * header, and requestInSession compares it with the token it used to tell whether another
     * caller already refreshed.
     */
    @Volatile private var access: String = ""

    /**
     * getAndSet hands the stored rejection to exactly one caller and clears it; every later call
     * returns null until runRefresh stores another.
     */
    fun takeSignOut(): ApiError? = kicked.getAndSet(null)

    /**
     * The unit of work that currently owns credential adoption or session
     * invalidation; requests started meanwhile wait for it.
     */
    @Volatile
    private var authOperation: CompletableDeferred<Unit>? = null

    /**
     * The current session generation. Callers can compare it to detect that
     * the session changed underneath them.
     */
    val sessionRevision: Int
        get() = generation

    /**
     * Any adopt or signOut that runs after a caller read its revision makes this throw 409
     * "session_changed" for that caller.
     */
    private fun assertSession(revision: Int) {
        if (revision != generation) {
            throw ApiError(409, "session_changed", "登录状态已变化，请重新操作")
        }
    }

    /**
     * Null tokens clear both the stored refresh token and the access token. The check after
     * store.set stops a write that raced with a generation bump from publishing its access token
     * into the newer session.
     */
    internal suspend fun writeCredentials(tokens: Tokens?, revision: Int) {
        // One critical section: concurrent writes cannot interleave and
        // publish secure storage and memory from different sessions.
        writes.withLock {
            assertSession(revision)
            store.set(tokens?.refreshToken)
            assertSession(revision)
            access = tokens?.accessToken ?: ""
        }
    }

    /**
     * Best-effort server logout for tokens this client no longer publishes.
     * Only cancellation escapes; every other failure is ignored.
     */
    internal suspend fun discardSession(tokens: Tokens) {
        // Calls send directly with the obsolete access token as bearer, so no session check,
        // refresh or replay applies to this logout.
        try {
            send(
                path = "/auth/logout",
                method = "POST",
                body = null,
                extraHeaders = emptyMap(),
                bearer = tokens.accessToken,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {}
    }

    /** Exact base path + base-relative endpoint. `https://host/sub` is not
     *  collapsed to the service root by a leading slash. */
    private suspend fun send(
        path: String,
        method: String,
        body: JsonElement?,
        extraHeaders: Map<String, String>,
        bearer: String,
    ): JsonElement {
        // Rejects paths such as "me" or "//me"; the caller gets an IllegalArgumentException, not
        // an ApiError.
        require(path.startsWith("/") && !path.startsWith("//")) {
            "API path must be relative"
        }
        // GET sends no body; other verbs send the JSON text, or zero bytes when body is null. The
        // same bytes go to the signer, so the signature covers exactly what is sent.
        val payload = if (method == "GET") ByteArray(0) else (body?.toString() ?: "").toByteArray(Charsets.UTF_8)
        val builder = Request.Builder().url(base + "/api/v1" + path)
        for ((name, value) in deviceHeaders) builder.header(name, value)
        // header() replaces earlier values, so a caller header overrides a device header of the
        // same name. Authorization is set after both and wins whenever a bearer is given.
        for ((name, value) in extraHeaders) builder.header(name, value)
        if (bearer.isNotEmpty()) builder.header("Authorization", "Bearer $bearer")
        builder.method(method, if (method == "GET") null else payload.toRequestBody(JSON_TYPE))
        val request = builder.build()

        // A 403 app_clock on a signed request gets exactly one replay, stamped
        // with the server clock that the rejection carried.
        for (attempt in 0..1) {
            // signed() runs on each attempt, so the replay gets a fresh timestamp that uses the
            // clock offset adopted from the 403.
            val (status, text) = try {
                exchange(http, signed(request, payload)) { network ->
                    // Adopt the server clock whenever a response carries it.
                    network.header("X-Server-Time")?.toLongOrNull()?.let {
                        // For example, a server time of 1000 with a local time of 990 gives an
                        // offset of 10, and later signatures are stamped local + 10.
                        clockOffset = it - nowSeconds()
                    }
                    network.code to readCapped(network)
                }
            } catch (_: IOException) {
                // The bytes may already have been sent, so the message names
                // the ambiguity instead of promising nothing was charged.
                throw ApiError(0, "network", NETWORK_MESSAGE)
            }
            // A body that is missing, not JSON, or not an object gives a null obj, which is
            // treated below as having no data and no error.
            val obj = text?.let {
                runCatching { apiJson.parseToJsonElement(it) }
                    .getOrNull() as? JsonObject
            }
            if (status in 200..299) {
                // A present "data": null is still a JsonElement and is returned; only a missing
                // key gives 502.
                obj?.get("data")?.let { return it }
                throw ApiError(502, "response", "服务器返回的数据格式无效")
            }
            val error = obj?.get("error") as? JsonObject
            // A missing error object, or a code that is not a non-empty string, falls back to
            // "request".
            val code = error.text("code") ?: "request"
            // Only the first attempt of a signed request is replayed; a second app_clock falls
            // through and is thrown.
            if (status == 403 && code == "app_clock" && signer != null && attempt == 0) {
                continue
            }
            throw ApiError(status, code,
                error.text("message") ?: "请求失败，请稍后再试")
        }
        // Every pass returns, throws, or continues only when attempt is 0, so this line is never
        // reached; it gives the function a final expression.
        error("unreachable")
    }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    private fun signed(request: Request, body: ByteArray): Request {
        // Without a signer the request goes out exactly as built.
        val signer = signer ?: return request
        // The path carries the query (canonical path_query, not a bare endpoint).
        val headers = signer.headers(
            method = request.method,
            pathAndQuery = RequestSigner.pathAndQuery(request.url),
            time = nowSeconds() + clockOffset,
            body = body,
        )
        val rebuilt = request.newBuilder()
        // Signer headers replace any device or caller header that has the same name.
        for ((name, value) in headers) rebuilt.header(name, value)
        return rebuilt.build()
    }

    /// Caps the body at 8 MiB: Content-Length is advice a misconfigured proxy
    /// can take back mid-read, so the read itself is bounded too.
    private fun readCapped(response: Response): String? {
        // A null body becomes null text, so a 2xx gives 502 and any other status gives the
        // "request" code.
        val body = response.body ?: return null
        // An unknown length is reported as -1 and passes; only a declared size over the cap fails
        // early.
        if (body.contentLength() > BODY_LIMIT) throw IOException("response too large")
        val source = body.source()
        // Asking for one byte past the cap returns true only if the body is longer than 8 MiB. A
        // false result means the source is exhausted, so the buffer holds the whole body.
        if (source.request(BODY_LIMIT + 1)) throw IOException("response too large")
        return source.buffer.readUtf8()
    }

    /** A non-empty string value under [key], or null. */
    private fun JsonObject?.text(key: String): String? =
        (this?.get(key) as? JsonPrimitive)
            ?.takeIf { it.isString && it.content.isNotEmpty() }
            ?.content

    /**
     * kotlinx.serialization's SerializationException is an IllegalArgumentException, so both
     * missing fields and wrong types end up here.
     */
    private fun <T> decode(deserializer: DeserializationStrategy<T>, data: JsonElement): T = try {
        apiJson.decodeFromJsonElement(deserializer, data)
    } catch (_: IllegalArgumentException) {
        // A future or malformed envelope is a user-safe contract failure, never
        // raw JSON or a deserializer diagnostic in a screen state.
        throw ApiError(502, "response", "服务器返回的数据格式无效")
    }

    // MARK: - credentials

    private suspend fun refresh(revision: Int) {
        assertSession(revision)
        // Callers with the same revision join one in-flight Deferred. A caller from another
        // revision starts its own refresh and takes over the slot.
        val future = synchronized(lock) {
            refreshing?.takeIf { it.first == revision }?.second
                ?: scope.async { runRefresh(revision) }
                    .also { operation ->
                        refreshing = revision to operation
                        operation.invokeOnCompletion {
                            synchronized(lock) {
                                // A newer refresh may have claimed the slot.
                                if (refreshing?.second === operation) refreshing = null
                            }
                        }
                    }
        }
        // Every joined caller gets the same failure. Cancelling an awaiting caller leaves the
        // async running in scope.
        future.await()
    }

    /**
     * Runs detached in [scope]: a cancelled caller may stop waiting, but the
     * refresh and its credential write still finish.
     */
    private suspend fun runRefresh(revision: Int) {
        // Wait out any credential write already in progress.
        writes.withLock { }
        assertSession(revision)
        val refresh = store.get()
        assertSession(revision)
        // This 401 is raised before the try, so it neither clears credentials nor records a
        // sign-out.
        if (refresh.isNullOrEmpty()) throw ApiError(401, "unauthorized", "请先登录")
        // Declared outside the try so the catch can tell whether the server had already issued a
        // new pair.
        var tokens: Tokens? = null
        try {
            tokens = decode(
                Tokens.serializer(),
                send(
                    path = "/auth/refresh",
                    method = "POST",
                    body = buildJsonObject { put("refresh_token", refresh) },
                    extraHeaders = emptyMap(),
                    bearer = "",
                ),
            )
            writeCredentials(tokens, revision)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // If the session moved on after the server issued tokens, writeCredentials threw 409
            // and those tokens are logged out server-side; the next line then rethrows as 409.
            if (revision != generation && tokens != null) discardSession(tokens)
            assertSession(revision)
            if (error is ApiError && error.status == 401) {
                // A 401 from the refresh call clears stored and in-memory credentials; only codes
                // in KICKED_CODES are kept for takeSignOut.
                writeCredentials(null, revision)
                if (KICKED_CODES.contains(error.code)) kicked.set(error)
            }
            throw error
        }
    }

    // MARK: - the two entry points

    /** Decodes via the envelope's `data`. */
    suspend fun <T> request(
        path: String,
        deserializer: DeserializationStrategy<T>,
        method: String = "GET",
        body: JsonElement? = null,
        headers: Map<String, String> = emptyMap(),
    ): T {
        // The revision is read before any wait, so an adopt or signOut that completes during the
        // wait makes this request fail with 409.
        val revision = generation
        // A request must wait for an auth write already in progress.
        // It still rejects an attempt already invalid before this call began.
        authOperation?.let { operation ->
            try {
                operation.await()
            } catch (error: Throwable) {
                // If the generation changed, 409 replaces the operation's error; otherwise this
                // caller receives that same error.
                assertSession(revision)
                throw error
            }
            assertSession(revision)
        }
        val data = requestInSession(path, method, body, headers, revision)
        return decode(deserializer, data)
    }

    suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        headers: Map<String, String> = emptyMap(),
    ): T = request(path, serializer<T>(), method, body, headers)

    /**
     * Sends with the current access token; on a 401 outside the auth endpoints
     * it refreshes (unless another caller already did) and replays once.
     */
    internal suspend fun requestInSession(
        path: String,
        method: String,
        body: JsonElement?,
        headers: Map<String, String>,
        revision: Int,
    ): JsonElement {
        assertSession(revision)
        // The token actually sent; it is compared again after a 401.
        val used = access
        val error = try {
            val data = send(path, method, body, headers, used)
            // A successful response is still rejected if the session changed while it was in
            // flight.
            assertSession(revision)
            return data
        } catch (caught: ApiError) {
            caught
        }
        assertSession(revision)
        // Non-401 errors, and any 401 from AUTH_PATHS, are thrown as they are, so an auth endpoint
        // never triggers a refresh and replay.
        if (error.status != 401 || AUTH_PATHS.contains(path)) throw error
        // If callers A and B both get 401 with token X and A's refresh has already installed Y, B
        // sees access != X and replays with Y without refreshing again.
        if (access == used) refresh(revision)
        assertSession(revision)
        // A single replay: a second 401 reaches the caller unchanged.
        return send(path, method, body, headers, access).also { assertSession(revision) }
    }

    private suspend fun track(block: suspend () -> Unit) {
        val operation = CompletableDeferred<Unit>()
        // Published before the block runs, so requests that start while it runs wait on it in
        // request().
        authOperation = operation
        try {
            block()
            operation.complete(Unit)
        } catch (error: Throwable) {
            operation.completeExceptionally(error)
            throw error
        } finally {
            // Clear only this operation. A later restore/sign-out may have
            // made a different one current before this finally can run.
            if (authOperation === operation) authOperation = null
        }
    }

    // MARK: - session end

    /**
     * Replace authority and erase the old persisted record in one unbroken
     * operation. Cancelling after invalidation cannot strand an old refresh
     * token in storage and cannot stop the user's new success.
     */
    suspend fun adopt(tokens: Tokens) {
        // The bump happens under the same lock as the refresh slot, and from then on every request
        // or refresh holding an older revision fails assertSession.
        val revision = synchronized(lock) { generation += 1; generation }
        access = ""
        track {
            try {
                // NonCancellable lets the new pair be stored even if the caller is cancelled
                // mid-write.
                withContext(NonCancellable) { writeCredentials(tokens, revision) }
            } catch (error: Exception) {
                // A later generation now owns publication. Only the obsolete
                // tokens may be discarded, and their result intentionally has no
                // authority over the generation selected by this caller.
                if (error !is CancellationException && revision != generation) {
                    // A later adopt or signOut made the write fail with 409, so the server session
                    // of these unpublished tokens is ended.
                    discardSession(tokens)
                }
                throw error
            }
        }
    }

    suspend fun signOut() {
        // Logout is an authenticated transaction in the old generation, so a
        // refresh owned by that same generation must finish before its chain
        // is sent.
        val priorRefresh = synchronized(lock) { refreshing?.second }
        val revision = synchronized(lock) { generation += 1; generation }
        track {
            try {
                priorRefresh?.await()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The old refresh already cleared its record or still owns its own
                // cleanup; logout has no usable chain to revoke and remains local.
            }
            try {
                // Runs in the new revision with whatever access token is still in memory; a 401
                // here can refresh with the stored refresh token and replay the logout.
                requestInSession("/auth/logout", "POST", null, emptyMap(), revision)
            } catch (error: ApiError) {
                // A 401 means there is no session left to revoke, so the sign-out stays local;
                // other errors propagate after the finally block.
                if (error.status != 401) throw error
            } finally {
                // Storage and memory are cleared whatever the logout outcome, including
                // cancellation.
                withContext(NonCancellable) { writeCredentials(null, revision) }
            }
        }
    }
}
