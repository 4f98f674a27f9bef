/*
 * Maps each Platform operation onto one HTTP call through ApiClient.request by choosing a path, a
 * method, an optional JSON body built with kotlinx.serialization, optional headers, and the
 * serializer the reply is decoded with. Ids placed in paths pass through segment and values placed
 * in query strings through query, so a value holding '/', '&' or a space stays one segment or one
 * parameter. A few calls return one field of the decoded reply. Calls that ignore the reply decode
 * it as a JsonElement, so any JSON shape is accepted. Token handling (adopt, takeSignOut, signOut)
 * goes straight to the client, and imageUrl only builds a string from client.base.
 */
package com.alrelia.tv.core.api

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The client surface as path helpers over the one ApiClient. Every server call goes
 * through [ApiClient.request].
 */
class AlreliaApi(val client: ApiClient) : Platform {

    override suspend fun startTvLogin(): TvLogin = client.request(
        path = "/tv/login", deserializer = TvLogin.serializer(), method = "POST", body = null, headers = emptyMap()
    )

    /**
     * The device code goes in the JSON body as device_code rather than in the path, so it needs no
     * segment encoding.
     */
    override suspend fun pollTvLogin(deviceCode: String): TvPoll = client.request(
        path = "/tv/login/poll", deserializer = TvPoll.serializer(), method = "POST",
        body = buildJsonObject { put("device_code", deviceCode) }, headers = emptyMap()
    )

    /**
     * No request is built here; the tokens are handed directly to the client.
     */
    override suspend fun adopt(tokens: Tokens) = client.adopt(tokens)

    /**
     * Not suspending, so it can be called outside a coroutine; it only passes on whatever the
     * client holds.
     */
    override fun takeSignOut(): ApiError? = client.takeSignOut()

    override suspend fun session(): Session = client.request(
        path = "/me", deserializer = Session.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun vipLedger(): VipLedger = client.request(
        path = "/me/vip", deserializer = VipLedger.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    /**
     * segment keeps the id one path segment: "a/b c" becomes "a%2Fb%20c", so it cannot reach
     * another route.
     */
    override suspend fun detail(id: String): MediaDetail = client.request(
        path = "/media/${segment(id)}", deserializer = MediaDetail.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun resourceFiles(id: String): ResourceFiles = client.request(
        path = "/resources/${segment(id)}/files", deserializer = ResourceFiles.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun versionContents(id: String): VersionContents = client.request(
        path = "/resources/${segment(id)}/contents",
        deserializer = VersionContents.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    /**
     * ListSerializer is used because this reply is a top-level JSON array rather than an object.
     */
    override suspend fun plans(): List<Plan> = client.request(
        path = "/vip/plans", deserializer = ListSerializer(Plan.serializer()),
        method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun orders(): List<Order> = client.request(
        path = "/orders", deserializer = ListSerializer(Order.serializer()),
        method = "GET", body = null, headers = emptyMap()
    )

    /**
     * Only plan_id goes in the body; the caller's key travels separately in the Idempotency-Key
     * header.
     */
    override suspend fun createOrder(planId: String, key: String): Order = client.request(
        path = "/orders", deserializer = Order.serializer(), method = "POST",
        body = buildJsonObject { put("plan_id", planId) },
        headers = mapOf("Idempotency-Key" to key)
    )

    /**
     * The order id is encoded into the path while the payment channel is sent as a JSON field.
     */
    override suspend fun pay(orderId: String, channel: String): Order = client.request(
        path = "/orders/${segment(orderId)}/pay", deserializer = Order.serializer(), method = "POST",
        body = buildJsonObject { put("channel", channel) }, headers = emptyMap()
    )

    override suspend fun syncOrder(orderId: String): Order = client.request(
        path = "/orders/${segment(orderId)}/sync", deserializer = Order.serializer(),
        method = "POST", body = null, headers = emptyMap()
    )

    override suspend fun prepareTransfer(
        resourceId: String,
        accountId: String,
        targetCid: String,
        fileIds: List<String>,
        key: String,
    ): Transfer = client.request(
        path = "/transfers/prepare", deserializer = Transfer.serializer(), method = "POST",
        body = buildJsonObject {
            // All three ids are plain string fields, sent in the body rather than the path.
            put("resource_id", resourceId); put("account_id", accountId); put("target_cid", targetCid)
            // file_ids keeps the list order, and an empty list is sent as an empty JSON array.
            putJsonArray("file_ids") { fileIds.forEach { f -> add(f) } }
        }, headers = mapOf("Idempotency-Key" to key)
    )

    override suspend fun transfers(): List<Transfer> = client.request(
        path = "/transfers", deserializer = ListSerializer(Transfer.serializer()),
        method = "GET", body = null, headers = emptyMap()
    )

    /**
     * The reply is decoded as a JsonElement and discarded, so this returns Unit whatever the body
     * holds.
     */
    override suspend fun reportResult(id: String, state: String, detail: String) {
        client.request(
            path = "/transfers/${segment(id)}/result", deserializer = JsonElement.serializer(), method = "POST",
            body = buildJsonObject { put("state", state); put("detail", detail) }, headers = emptyMap()
        )
    }

    // server route: POST /transfers/{id}/report.
    override suspend fun reportProblem(id: String, reason: String, note: String) {
        // Same shape as reportResult, but it posts reason and note instead of state and detail.
        client.request(
            path = "/transfers/${segment(id)}/report", deserializer = JsonElement.serializer(), method = "POST",
            body = buildJsonObject { put("reason", reason); put("note", note) }, headers = emptyMap()
        )
    }

    /**
     * POST and the GET in titleReportOpen share the path /media/{id}/report; the method alone
     * tells them apart.
     */
    override suspend fun sendTitleReport(mediaId: String, reason: String, note: String): MyReport = client.request(
        path = "/media/${segment(mediaId)}/report", deserializer = MyReport.serializer(), method = "POST",
        body = buildJsonObject { put("reason", reason); put("note", note) }, headers = emptyMap()
    )

    /**
     * Decodes the ReportOpen wrapper and returns only its open flag.
     */
    override suspend fun titleReportOpen(mediaId: String): Boolean = client.request(
        path = "/media/${segment(mediaId)}/report", deserializer = ReportOpen.serializer(), method = "GET",
        body = null, headers = emptyMap()
    ).open

    /**
     * The server wraps the list in a MyReports object; only its items are returned.
     */
    override suspend fun myReports(): List<MyReport> = client.request(
        path = "/me/reports", deserializer = MyReports.serializer(), method = "GET",
        body = null, headers = emptyMap()
    ).items

    override suspend fun sendWish(title: String, note: String): Wish = client.request(
        path = "/wishes", deserializer = Wish.serializer(), method = "POST",
        body = buildJsonObject { put("title", title); put("note", note) }, headers = emptyMap()
    )

    override suspend fun myWishes(): MyWishes = client.request(
        path = "/me/wishes", deserializer = MyWishes.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun contact(): Contact = client.request(
        path = "/contact", deserializer = Contact.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun appRelease(platform: String): AppReleaseInfo = client.request(
        path = "/app/release?platform=$platform", deserializer = AppReleaseInfo.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun activateCode(code: String): CodeActivationResult = client.request(
        path = "/me/vip/activate", deserializer = CodeActivationResult.serializer(), method = "POST",
        body = buildJsonObject { put("code", code) }, headers = emptyMap()
    )

    /**
     * kind is form-encoded, so a value such as "tv show" is sent as kind=tv+show.
     */
    override suspend fun home(kind: String): Home = client.request(
        path = "/home?kind=${kind.query()}", deserializer = Home.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    /**
     * Only keys listed in CATALOG_KEYS are sent, in that list's order, with missing or empty
     * values skipped and page always last; filters {year: "2020", genre: "sci fi", foo: "x"} with
     * page 2 give "/media?genre=sci+fi&year=2020&page=2", and empty filters give "/media?page=2".
     */
    override suspend fun catalog(filters: Map<String, String>, page: Int): Page<Media> = client.request(
        path = "/media?" + (CATALOG_KEYS.mapNotNull { key ->
            filters[key]?.takeIf { it.isNotEmpty() }?.let { "$key=${it.query()}" }
        } + "page=$page").joinToString("&"),
        deserializer = Page.serializer(Media.serializer()), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun search(q: String): SearchResult = client.request(
        path = "/search?q=${q.query()}", deserializer = SearchResult.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun searchInitials(code: String): SearchResult = client.request(
        path = "/search?initials=${code.query()}", deserializer = SearchResult.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    /**
     * The id is a Long, so its decimal text goes into the path without segment encoding.
     */
    override suspend fun person(id: Long): PersonPage = client.request(
        path = "/people/$id", deserializer = PersonPage.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    override suspend fun watchlist(): Watchlist = client.request(
        path = "/me/watchlist", deserializer = Watchlist.serializer(), method = "GET", body = null, headers = emptyMap()
    )

    /**
     * The same /me/watchlist/{id} path takes PUT to add and DELETE to remove, and the /seen suffix
     * takes POST.
     */
    override suspend fun addWatch(mediaId: String): WatchAdded = client.request(
        path = "/me/watchlist/${segment(mediaId)}", deserializer = WatchAdded.serializer(), method = "PUT", body = null, headers = emptyMap()
    )

    override suspend fun removeWatch(mediaId: String) {
        client.request(
            path = "/me/watchlist/${segment(mediaId)}", deserializer = JsonElement.serializer(),
            method = "DELETE", body = null, headers = emptyMap()
        )
    }

    override suspend fun seenWatch(mediaId: String) {
        client.request(
            path = "/me/watchlist/${segment(mediaId)}/seen", deserializer = JsonElement.serializer(),
            method = "POST", body = null, headers = emptyMap()
        )
    }

    override suspend fun signOut() = client.signOut()

    /**
     * Returns "" unless path matches IMAGE_NAME; "/abc_1.jpg" with size "w300" gives base +
     * "/api/v1/images/w300/abc_1.jpg", because the path's leading slash joins size and file name.
     */
    override fun imageUrl(path: String?, size: String): String =
        path?.takeIf { it.matches(IMAGE_NAME) }?.let { "${client.base}/api/v1/images/$size$it" } ?: ""
}

/**
 * This list fixes both which filter keys catalog forwards and the order of the query parameters.
 */
private val CATALOG_KEYS = listOf("q", "kind", "genre", "genres", "region", "year", "quality", "sort")

/**
 * Accepts one leading slash and one file name of letters, digits, '_' or '-' ending in .jpg or
 * .png, so "/a/b.jpg", "/a.b.png" and "/x.jpeg" all fail.
 */
private val IMAGE_NAME = Regex("^/[A-Za-z0-9_-]+\\.(jpg|png)$")

// URL-encode a query value as a single form-encoded component (JVM URLEncoder), so a value
// carrying spaces or '&' stays one parameter.
private fun String.query(): String = URLEncoder.encode(this, "UTF-8")

// path segments: same encoding but a space is %20, not '+' (only query strings use '+').
private fun segment(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
