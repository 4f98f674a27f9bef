/*
 * Stand-in for the platform API (paths under /api/v1), for tests and the local run. Replies use the
 * client's envelope: {"data": …} or {"error":{code,message}}. It keeps accounts, token sessions, TV
 * login codes, watchlists, contents views, transfers, reports, wishes and orders in memory and
 * computes every answer from that state and the catalogue; the app release it offers comes from
 * its data, with the archive the build made (stubs/host/release). Billing is never paid: orders stay
 * PENDING and activation codes are always refused. Request signatures are not checked.
 */
package com.alrelia.tv.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class Account(val id: String, val email: String) {
    var vipUntil = 0L
    val grants = mutableListOf<JsonObject>()
    val watch = linkedMapOf<String, Watch>()
    val views = mutableListOf<Pair<String, Long>>()
    fun vip(now: Long) = vipUntil > now
}

/** Times in milliseconds from [tick]. */
class Watch(val mediaId: String, val addedAt: Long) { var seenAt = addedAt }
class Sess(val userId: String, var refresh: String, var access: String, var expires: Long)
class TvCode(val device: String, val user: String, val expires: Long) { var approvedBy: String? = null }
class Report(val id: String, val userId: String, val kind: String, val mediaId: String, val transferId: String?,
             val reason: String, val note: String, val created: Long) { var state = "open"; var reply = ""; var updated = created }
class WishRec(val id: String, val userId: String, val title: String, val note: String, val created: Long) {
    var state = "open"; var reply = ""; var mediaId: String? = null; var updated = created
}
class Xfer(val id: String, val userId: String, val key: String, val resource: Resource, val accountId: String, val targetCid: String,
           val files: List<SFile>, val share: String, val receive: String, val expires: Long, val created: Long) {
    var state = "READY"; var detail = ""
}
class OrderRec(val id: String, val userId: String, val key: String, val plan: JsonObject, val created: Long) { var payUrl: String? = null }

class PlatformStub(private val server: StubServer, data: JsonObject) {
    private val cat = server.catalogue
    private val limits = data["limits"] as? JsonObject ?: JsonObject(emptyMap())
    private val plans = data.objs("plans")
    private val contact = data["contact"] ?: obj()
    private val shelves = data.objs("shelves")
    private val displayMode = data.str("display_mode").ifEmpty { "files" }

    var watchlistLimit = limits.num("watchlist")?.toInt() ?: 100
    var contentsLimit = limits.num("contents_24h")?.toInt() ?: 20
    var accessTtl = limits.num("access_ttl")?.toInt() ?: 900
    private val wishLimit = limits.num("wishes_open")?.toInt() ?: 5
    var release: JsonObject? = (data["release"] as? JsonObject)?.get("latest") as? JsonObject
    var minVersionCode: Long = (data["release"] as? JsonObject)?.num("min_version_code") ?: 0

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Sess>()
    private val tvCodes = mutableListOf<TvCode>()
    private val reports = mutableListOf<Report>()
    private val wishes = mutableListOf<WishRec>()
    private val transfers = mutableListOf<Xfer>()
    private val orders = mutableListOf<OrderRec>()
    /** How many times an order was synced (polled or queried). */
    var syncs = 0
    private var serial = 0
    private fun next(prefix: String) = "$prefix${++serial}"

    init {
        cat.requestCount = { id -> accounts.count { id in it.watch } }
    }

    // ---- accounts and tokens ----

    fun account(email: String?): Account = accounts.firstOrNull { email != null && it.email == email }
        ?: Account("u${1000 + accounts.size + 1}", email ?: "viewer${accounts.size + 1}@stand-in.test").also { accounts += it }

    fun issue(userId: String) = Sess(userId, token(40), token(40), now() + accessTtl).also { sessions += it }

    fun endSessions(userId: String) { sessions.removeAll { it.userId == userId } }

    fun setVip(userId: String, days: Int) {
        val a = accounts.firstOrNull { it.id == userId } ?: throw IllegalArgumentException("no account $userId")
        val t = now()
        a.vipUntil = if (days > 0) maxOf(a.vipUntil, t) + days * 86_400L else 0
        if (days > 0) a.grants += obj("order_id" to "stand-in", "plan_name" to "测试开通", "days" to days, "starts_at" to t, "ends_at" to a.vipUntil)
    }

    /** Refresh tokens of sessions the server ended: refreshing with one answers 401 session_revoked. */
    private val revoked = mutableSetOf<String>()

    fun revoke(userId: String) {
        sessions.filter { it.userId == userId }.forEach { revoked += it.refresh; sessions.remove(it) }
    }

    fun expireTvLogins() = tvCodes.clear()

    /** Puts [ids] on [userId]'s watchlist one after another, as another device would. */
    fun watch(userId: String, ids: List<String>) {
        val a = accounts.first { it.id == userId }
        for (id in ids) a.watch.getOrPut(id) { Watch(id, tick()) }
    }

    private fun user(a: Account) = obj("id" to a.id, "email" to a.email)
    private fun tokens(s: Sess) = obj("access_token" to s.access, "refresh_token" to s.refresh, "expires_in" to accessTtl,
        "user" to user(accounts.first { it.id == s.userId }))

    /** The caller: null without a bearer (401 when [required]); 401 for an unknown or expired access token. */
    private fun caller(c: Call, required: Boolean): Account? {
        val bearer = c.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (bearer.isEmpty()) { if (required) throw Fail(401, "unauthorized", "请先登录") else return null }
        val s = sessions.firstOrNull { it.access == bearer && it.expires > now() } ?: throw Fail(401, "token_expired", "登录已过期")
        return accounts.first { it.id == s.userId }
    }

    private fun vip(a: Account) { if (!a.vip(now())) throw Fail(403, "vip_required", "该功能需要赞助会员") }

    fun approve(userCode: String, email: String?): Reply {
        val code = tvCodes.firstOrNull { it.user == userCode && it.expires > now() }
            ?: return Reply.html("二维码已失效", "请在电视上重新获取二维码。", 404)
        val a = account(email)
        code.approvedBy = a.id
        return Reply.html("已确认登录", "电视将以 ${a.email} 登录。")
    }

    /** What a sign-in QR code holds: the page a phone opens to approve it. */
    private fun approveUrl(code: TvCode) = "${server.apiUrl}/approve/tv/${code.user}"
    val lastQr: String? get() = tvCodes.lastOrNull()?.let(::approveUrl)
    val lastPayUrl: String? get() = orders.lastOrNull { it.payUrl != null }?.payUrl

    /** The id of [userId]'s newest report or wish (their ids share one serial). */
    fun newest(userId: String): String? = (reports.filter { it.userId == userId }.map { it.id } +
        wishes.filter { it.userId == userId }.map { it.id }).maxByOrNull { it.filter(Char::isDigit).toInt() }

    fun answer(id: String, state: String, reply: String) {
        val t = now()
        reports.firstOrNull { it.id == id }?.let { it.state = state; it.reply = reply; it.updated = t; return }
        val w = wishes.firstOrNull { it.id == id } ?: throw IllegalArgumentException("no report or wish $id")
        w.state = state; w.reply = reply; w.updated = t
        if (state == "found") w.mediaId = cat.titles.firstOrNull { cat.textMatch(it, w.title) }?.str("id")
    }

    // ---- JSON forms of the state ----

    private fun watchItem(w: Watch): JsonObject? {
        val t = cat.title(w.mediaId) ?: return null
        val live = cat.live(w.mediaId)
        val newest = live.filter { it.addedAt > w.seenAt }.maxByOrNull { it.addedAt }
        return obj("media" to cat.media(t), "added_at" to w.addedAt / 1000, "versions" to live.size,
            "update" to newest?.let { obj("at" to it.addedAt / 1000, "first" to live.none { r -> r.addedAt <= w.seenAt }, "version" to facts(it)) })
    }

    private fun facts(r: Resource) = obj("quality" to r.json.str("quality"), "source" to r.json.str("source"), "hdr" to r.json.str("hdr"))

    private fun transfer(x: Xfer): JsonObject {
        val report = reports.lastOrNull { it.transferId == x.id }
        return obj("id" to x.id, "resource_id" to x.resource.id, "account_id" to x.accountId, "target_cid" to x.targetCid,
            "state" to x.state, "files" to x.files.map { it.json().with("media_id" to x.resource.mediaId) },
            "share_code" to x.share, "receive_code" to x.receive, "expires_at" to x.expires, "created_at" to x.created,
            "detail" to x.detail, "report" to report?.let { obj("state" to it.state, "reply" to it.reply) },
            "media" to cat.transferMedia(x.resource.mediaId), "version" to facts(x.resource))
    }

    private fun report(r: Report) = obj("kind" to r.kind, "id" to r.id, "media" to cat.transferMedia(r.mediaId), "reason" to r.reason,
        "note" to r.note, "state" to r.state, "reply" to r.reply, "created_at" to r.created, "updated_at" to r.updated)

    private fun wish(w: WishRec) = obj("id" to w.id, "title" to w.title, "note" to w.note, "state" to w.state, "reply" to w.reply,
        "media" to w.mediaId?.let(cat::transferMedia), "created_at" to w.created, "updated_at" to w.updated)

    private fun order(o: OrderRec) = obj("id" to o.id, "plan_id" to o.plan.str("id"), "plan_name" to o.plan.str("name"),
        "days" to o.plan.num("days"), "price" to o.plan.str("price"), "currency" to o.plan.str("currency"), "state" to "PENDING",
        "pay_url" to o.payUrl, "pay_amount" to o.payUrl?.let { o.plan.str("price") }, "pay_currency" to o.payUrl?.let { o.plan.str("currency") },
        "channels" to o.plan["channels"], "created_at" to o.created)

    private fun text(c: Call, key: String) = (c.body[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    // ---- routes ----

    fun routes(r: Router) {
        fun open(method: String, path: String, handle: (Call, Account?) -> Any?) =
            r.add(method, "/api/v1$path") { c -> Reply.json(obj("data" to handle(c, caller(c, false)))) }
        fun auth(method: String, path: String, handle: (Call) -> Any?) =
            r.add(method, "/api/v1$path") { c -> Reply.json(obj("data" to handle(c))) }
        fun me(method: String, path: String, handle: (Call, Account) -> Any?) =
            r.add(method, "/api/v1$path") { c -> Reply.json(obj("data" to handle(c, caller(c, true)!!))) }

        auth("POST", "/auth/refresh") { c ->
            if (text(c, "refresh_token") in revoked) throw Fail(401, "session_revoked", "这台电视已被移出账号，请重新登录")
            val s = sessions.firstOrNull { it.refresh == text(c, "refresh_token") && text(c, "refresh_token").isNotEmpty() }
                ?: throw Fail(401, "invalid_refresh", "登录已失效，请重新登录")
            s.refresh = token(40); s.access = token(40); s.expires = now() + accessTtl
            tokens(s)
        }
        me("POST", "/auth/logout") { c, _ ->
            sessions.removeAll { it.access == c.header("Authorization")?.removePrefix("Bearer ")?.trim() }; null
        }
        auth("POST", "/tv/login") { _ ->
            val code = TvCode(hex(32), token(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"), now() + 600).also { tvCodes += it }
            obj("device_code" to code.device, "user_code" to code.user, "qr" to approveUrl(code),
                "expires_in" to 600, "interval" to 5)
        }
        auth("POST", "/tv/login/poll") { c ->
            val code = tvCodes.firstOrNull { it.device == text(c, "device_code") && it.expires > now() }
                ?: throw Fail(410, "login_expired", "二维码已过期")
            val by = code.approvedBy ?: return@auth obj("state" to "pending")
            tvCodes.remove(code)
            JsonObject(tokens(issue(by)) + ("state" to JsonPrimitive("approved")))
        }

        me("GET", "/me") { _, a ->
            val t = now()
            obj("user" to user(a), "vip" to obj("active" to a.vip(t), "expires_at" to if (a.vip(t)) a.vipUntil else 0),
                "watchlist_updates" to a.watch.values.count { w -> watchItem(w)?.get("update").let { it != null && it !is JsonNull } },
                "report_reply_at" to (reports.filter { it.userId == a.id && it.reply.isNotEmpty() }.maxOfOrNull { it.updated } ?: 0),
                "wish_reply_at" to (wishes.filter { it.userId == a.id && it.reply.isNotEmpty() }.maxOfOrNull { it.updated } ?: 0))
        }
        me("GET", "/me/vip") { _, a ->
            val red = limits["redemption"] as? JsonObject
            obj("active" to a.vip(now()), "expires_at" to a.vipUntil, "grants" to a.grants,
                "redemption" to obj("limit_24h" to red?.num("limit_24h"), "used_24h" to 0, "resumes_24h" to 0,
                    "limit_30d" to red?.num("limit_30d"), "used_30d" to 0, "resumes_30d" to 0))
        }
        me("POST", "/me/vip/activate") { _, _ -> throw Fail(400, "code_invalid", "兑换码无效或已被使用") }

        open("GET", "/home") { c, _ -> cat.home(c.query["kind"].orEmpty(), shelves, displayMode) }
        open("GET", "/media") { c, _ -> cat.page(cat.find(c.query), c.query["page"]?.toIntOrNull() ?: 1) }
        open("GET", "/search") { c, _ ->
            val q = c.query["q"]?.trim()?.takeIf { it.isNotEmpty() }
            val initials = c.query["initials"]?.trim()?.takeIf { it.isNotEmpty() }
            if (q == null && initials == null) throw Fail(400, "bad_request", "请输入搜索内容")
            cat.search(q, if (q == null) initials else null)
        }
        open("GET", "/media/{}") { c, _ -> cat.detail(c.params[0]) }
        open("GET", "/people/{}") { c, _ -> cat.person(c.params[0].toLongOrNull() ?: throw Fail(404, "not_found", "人物不存在")) }

        me("GET", "/media/{}/report") { c, a ->
            obj("open" to reports.any { it.userId == a.id && it.kind == "media" && it.mediaId == c.params[0] && it.state == "open" })
        }
        me("POST", "/media/{}/report") { c, a ->
            val id = c.params[0]
            cat.title(id) ?: throw Fail(404, "not_found", "影片不存在")
            val reason = text(c, "reason")
            if (reason !in setOf("wrong", "poor")) throw Fail(400, "bad_request", "请选择反馈原因")
            if (reports.any { it.userId == a.id && it.kind == "media" && it.mediaId == id && it.state == "open" })
                throw Fail(409, "report_open", "这部片已有处理中的反馈")
            report(Report(next("rep"), a.id, "media", id, null, reason, text(c, "note"), now()).also { reports += it })
        }
        me("GET", "/me/reports") { _, a -> obj("items" to reports.filter { it.userId == a.id }.reversed().map(::report)) }

        me("GET", "/me/watchlist") { _, a ->
            obj("items" to a.watch.values.reversed().mapNotNull(::watchItem), "display_mode" to displayMode)
        }
        me("PUT", "/me/watchlist/{}") { c, a ->
            val id = c.params[0]
            cat.title(id) ?: throw Fail(404, "not_found", "影片不存在")
            if (id !in a.watch) {
                if (a.watch.size >= watchlistLimit) throw Fail(409, "watchlist_full", "待看已满 $watchlistLimit 部，请先移除一些")
                a.watch[id] = Watch(id, tick())
            }
            val requested = cat.live(id).isEmpty()
            obj("added" to true, "requested" to requested, "request_count" to if (requested) cat.requestCount(id) else 0)
        }
        me("DELETE", "/me/watchlist/{}") { c, a -> a.watch.remove(c.params[0]); null }
        me("POST", "/me/watchlist/{}/seen") { c, a -> a.watch[c.params[0]]?.seenAt = tick(); null }

        open("GET", "/resources/{}/files") { c, _ ->
            val res = cat.resource(c.params[0]) ?: throw Fail(404, "not_found", "资源不存在")
            obj("items" to res.files.map { it.json().with("media_id" to res.mediaId) }, "truncated" to false)
        }
        me("GET", "/resources/{}/contents") { c, a ->
            vip(a)
            val res = cat.resource(c.params[0]) ?: throw Fail(404, "not_found", "资源不存在")
            if (res.mediaId in cat.withdrawn) throw Fail(410, "gone", "该版本已下架")
            val t = now()
            a.views.removeAll { it.second <= t - 86_400 }
            val seen = a.views.map { it.first }.toSet()
            if (res.id !in seen) {
                if (seen.size >= contentsLimit) throw Fail(429, "contents_limit", "24 小时内查看目录已达 $contentsLimit 个版本")
                a.views += res.id to t
            }
            cat.contents(res).with("views" to obj("used" to a.views.map { it.first }.toSet().size, "limit" to contentsLimit))
        }

        me("POST", "/transfers/prepare") { c, a ->
            vip(a)
            val key = c.header("Idempotency-Key").orEmpty()
            transfers.firstOrNull { key.isNotEmpty() && it.userId == a.id && it.key == key }?.let { return@me transfer(it) }
            val res = cat.resource(text(c, "resource_id")) ?: throw Fail(404, "not_found", "资源不存在")
            val accountId = text(c, "account_id")
            if (!server.drive.hasUser(accountId)) throw Fail(400, "account_invalid", "115 账号无效，请重新绑定")
            val target = text(c, "target_cid")
            if (target.isEmpty() || !target.all(Char::isDigit)) throw Fail(400, "bad_request", "保存目录无效")
            val ids = c.body.strs("file_ids")
            if (ids.isEmpty() || ids.size > 100 || ids.toSet().size != ids.size) throw Fail(400, "bad_request", "请选取 1–100 个文件或目录")
            val files = ids.map { id -> res.files.firstOrNull { it.id == id } ?: throw Fail(400, "bad_files", "所选文件不属于该资源") }
            val t = now()
            val expires = t + 3600 - 30
            val (share, receive) = server.drive.share(res, ids.toSet(), expires)
            val x = Xfer(next("tr"), a.id, key, res, accountId, target, files, share, receive, expires, t).also { transfers += it }
            transfer(x)
        }
        me("GET", "/transfers") { _, a -> transfers.filter { it.userId == a.id }.reversed().map(::transfer) }
        me("POST", "/transfers/{}/result") { c, a ->
            val x = transfers.firstOrNull { it.id == c.params[0] && it.userId == a.id } ?: throw Fail(404, "not_found", "转存记录不存在")
            val state = text(c, "state")
            if (state !in setOf("SUBMITTED", "FAILED", "UNKNOWN")) throw Fail(400, "bad_request", "转存结果无效")
            x.state = state; x.detail = text(c, "detail"); null
        }
        me("POST", "/transfers/{}/report") { c, a ->
            val x = transfers.firstOrNull { it.id == c.params[0] && it.userId == a.id } ?: throw Fail(404, "not_found", "转存记录不存在")
            val reason = text(c, "reason").ifEmpty { throw Fail(400, "bad_request", "请选择反馈原因") }
            if (reports.any { it.transferId == x.id && it.state == "open" }) throw Fail(409, "report_open", "该转存已有处理中的反馈")
            reports += Report(next("rep"), a.id, "transfer", x.resource.mediaId, x.id, reason, text(c, "note"), now()); null
        }

        me("POST", "/wishes") { c, a ->
            val title = text(c, "title")
            if (title.isEmpty() || title.length > 100) throw Fail(400, "bad_request", "请填写片名")
            val mine = wishes.filter { it.userId == a.id && it.state == "open" }
            if (mine.any { it.title.lowercase() == title.lowercase() }) throw Fail(409, "wish_open", "这部片已在求片中")
            if (mine.size >= wishLimit) throw Fail(409, "wish_limit", "最多同时求片 $wishLimit 部")
            wish(WishRec(next("wish"), a.id, title, text(c, "note"), now()).also { wishes += it })
        }
        me("GET", "/me/wishes") { _, a ->
            val mine = wishes.filter { it.userId == a.id }
            obj("items" to mine.reversed().map(::wish), "open" to mine.count { it.state == "open" })
        }

        open("GET", "/contact") { _, _ -> contact }
        open("GET", "/vip/plans") { _, _ -> plans }
        me("GET", "/orders") { _, a -> orders.filter { it.userId == a.id }.reversed().map(::order) }
        me("POST", "/orders") { c, a ->
            val key = c.header("Idempotency-Key").orEmpty()
            orders.firstOrNull { key.isNotEmpty() && it.userId == a.id && it.key == key }?.let { return@me order(it) }
            val plan = plans.firstOrNull { it.str("id") == text(c, "plan_id") && it["enabled"] != JsonPrimitive(false) }
                ?: throw Fail(404, "plan_unavailable", "套餐不存在或已下架")
            order(OrderRec(next("ord"), a.id, key, plan, now()).also { orders += it })
        }
        me("POST", "/orders/{}/pay") { c, a ->
            val o = orders.firstOrNull { it.id == c.params[0] && it.userId == a.id } ?: throw Fail(404, "not_found", "订单不存在")
            if (text(c, "channel") !in (o.plan["channels"] as? JsonObject).orEmpty().keys) throw Fail(400, "bad_channel", "不支持的支付方式")
            o.payUrl = "${server.payBase}/pay/${o.id}"
            order(o)
        }
        me("POST", "/orders/{}/sync") { c, a ->
            syncs++
            order(orders.firstOrNull { it.id == c.params[0] && it.userId == a.id } ?: throw Fail(404, "not_found", "订单不存在"))
        }
        open("GET", "/app/release") { c, _ ->
            obj("latest" to release?.takeIf { c.query["platform"] == "tv" }?.let(::offered), "min_version_code" to minVersionCode)
        }
        r.add("GET", "/api/v1/app/files/{}") { c ->
            appFile(c.params[0])?.let { Reply(200, "application/vnd.android.package-archive", it) } ?: Reply.html("没有这个文件", c.params[0], 404)
        }

        r.add("GET", "/api/v1/images/{}/{}") { c -> image(c.params[1]) }
    }

    /** The release as offered: the size and SHA-256 of the archive it names, unless its data sets them. */
    private fun offered(release: JsonObject): JsonObject {
        val bytes = appFile(release.str("download_path").substringAfterLast('/')) ?: return release
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JsonObject(mapOf("size" to JsonPrimitive(bytes.size), "sha256" to JsonPrimitive(sha)) + release)
    }

    /** An archive the build made into stubs/ on the class path (target/test-classes/stubs). */
    private fun appFile(name: String): ByteArray? =
        if (!name.endsWith(".apk")) null else StubServer::class.java.getResourceAsStream("/stubs/$name")?.use { it.readBytes() }

    /** A plain solid-colour PNG whose colour comes from the name; 404 for names the client would not build. */
    private fun image(name: String): Reply {
        if (!name.matches(Regex("[A-Za-z0-9_-]+\\.(jpg|png)"))) throw Fail(404, "not_found", "图片不存在")
        val img = BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.45f, 0.55f); fillRect(0, 0, 32, 48); dispose() }
        return Reply(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
}

private fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())
