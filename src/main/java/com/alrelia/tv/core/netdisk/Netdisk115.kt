/*
 * Implements a 115 netdisk client that logs in by QR code, reads the account profile, lists
 * folders, checks shared files and submits a transfer into a target folder. The login flow is
 * qrStart, then repeated qrStatus polls, then login, which turns the returned cookie fields into
 * Credentials. Every later call sends that cookie string explicitly, and it is the only session
 * state, because the cookie jar is disabled. Requests are built by url and request and parsed by
 * json and readBody, which turn HTTP, I/O, format and state failures into NetdiskException.
 */
package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.exchange
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlinx.serialization.json.Json

/**
 * 115 网盘客户端：扫码登录、读取账号资料、浏览目录、核对分享文件并提交转存。
 */
class Netdisk115(
    private val deviceName: String = "Alrelia TV",
    private val baseOverride: HttpUrl? = null,
    private val pageDelayMillis: Long = 300L,
    http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Keeps the caller's client settings but turns off the cookie jar, redirects and retries, so
     * each call is sent once with only the Cookie header given here. Read and write timeouts of 0
     * mean no limit, which leaves the 30-second call timeout as the overall cap.
     */
    private val http = http.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Same settings as http, with a longer 50-second call timeout; only qrStatus uses it.
     */
    private val pollHttp = this.http.newBuilder()
        .callTimeout(50, TimeUnit.SECONDS)
        .build()

    private fun url(address: String, vararg query: Pair<String, String>): HttpUrl {
        val builder = address.toHttpUrl().newBuilder()
        // 设置了 baseOverride 时替换协议、主机与端口，路径和参数不变。
        baseOverride?.let { builder.scheme(it.scheme).host(it.host).port(it.port) }
        query.forEach { builder.addQueryParameter(it.first, it.second) }
        return builder.build()
    }

    /**
     * Builds a GET unless form is given, in which case it becomes a form-encoded POST; the Cookie
     * header is left out when cookie is null.
     */
    private fun request(url: HttpUrl, cookie: String?, form: List<Pair<String, String>>? = null): Request {
        return Request.Builder().url(url)
            .header("User-Agent", USER_AGENT)
            .apply {
                cookie?.let { header("Cookie", it) }
                form?.let {
                    val body = FormBody.Builder().apply { it.forEach { pair -> add(pair.first, pair.second) } }.build()
                    post(body)
                }
            }.build()
    }

    /**
     * Enforces the 8 MiB cap twice. The declared contentLength catches large bodies early, and an
     * unknown length of -1 passes that check. source.request(limit + 1) then returns true only
     * when more than 8 MiB can be buffered, so an oversized body is rejected before it is decoded.
     * Text that fails to parse and JSON rejected by strictJson both produce the same format error.
     */
    private fun readBody(response: Response): JsonElement {
        if (!response.isSuccessful) throw NetdiskException("115 返回 HTTP ${response.code}")
        val body = response.body ?: throw NetdiskException("115 返回数据格式异常")
        if (body.contentLength() > BODY_LIMIT) throw NetdiskException("115 响应超出限制")
        val text = try {
            val source = body.source()
            if (source.request(BODY_LIMIT + 1)) throw NetdiskException("115 响应超出限制")
            source.buffer.readUtf8()
        } catch (error: IOException) {
            throw NetdiskException("115 响应读取失败")
        }
        val parsed = try { parser.parseToJsonElement(text) } catch (error: Exception) { null }
        if (parsed == null || !strictJson(parsed)) throw NetdiskException("115 返回数据格式异常")
        return parsed
    }

    /**
     * An I/O failure becomes a network error. A parsed body whose state is false raises its own
     * message and failure kind. Any other body is returned as is, including one with no state at
     * all.
     */
    private suspend fun json(request: Request, client: OkHttpClient = http): JsonElement {
        val parsed = try {
            client.exchange(request) { readBody(it) }
        } catch (error: IOException) {
            throw NetdiskException("115 连接失败，请检查网络")
        }
        if (stateIs(parsed, false)) throw NetdiskException(failureMessage(parsed), failureKind(parsed))
        return parsed
    }

    suspend fun qrStart(device: String): QrToken {
        val parsed = json(request(url("https://qrcodeapi.115.com/api/1.0/$CLIENT/1.0/token", "device_id" to device), null))
        // A missing "data" decodes from JsonNull, which fails and is reported as incomplete QR
        // information.
        val token = try { parser.decodeFromJsonElement(QrToken.serializer(), at(parsed, "data") ?: JsonNull) } catch (error: Exception) { throw NetdiskException("二维码信息不完整") }
        // Rejects a token with an empty uid or sign, or a qrcode string longer than 4096
        // characters.
        if (token.uid.isEmpty() || token.sign.isEmpty() || token.qrcode.length > 4096) throw NetdiskException("二维码信息无效")
        return token
    }

    suspend fun qrStatus(t: QrToken): Long {
        val parsed = json(
            request(url("https://qrcodeapi.115.com/get/status/", "uid" to t.uid, "sign" to t.sign, "time" to t.time.toString()), null),
            pollHttp,
        )
        // An empty "data" object is reported as status 0. Otherwise the numeric status is
        // returned, and a missing status throws.
        if ((at(parsed, "data") as? JsonObject)?.isEmpty() == true) return 0
        return int(at(parsed, "data"), "status") ?: throw NetdiskException("二维码状态缺失")
    }

    suspend fun login(t: QrToken, device: String): Credentials {
        val parsed = json(request(url("https://passportapi.115.com/app/1.0/$CLIENT/1.0/login/qrcode"), null, listOf(
            "account" to t.uid,
            "device" to deviceName,
            "device_id" to device,
            "network" to "5",
            "os" to "android",
        )))
        val data = at(parsed, "data")
        val id = field(data, "user_id")
        if (!numericId(id)) throw NetdiskException("115 未返回有效账号")
        // UID, CID and SEID are required, while KID is dropped when empty. Values containing
        // control characters, ';' or DEL are rejected because they would break the joined Cookie
        // header.
        val pairs = listOf("UID", "CID", "SEID", "KID").mapNotNull { key ->
            val value = field(at(data, "cookie"), key)
            if (value.isEmpty() && key != "KID") throw NetdiskException("115 登录凭据不完整")
            if (value.any { it < ' ' || it == ';' || it == '\u007f' }) throw NetdiskException("115 登录凭据格式无效")
            if (value.isNotEmpty()) "$key=$value" else null
        }
        // The UID cookie must start with the user id. For example, UID "123_x" with user_id "123"
        // passes and yields a cookie like "UID=123_x; CID=…; SEID=…".
        if (field(at(data, "cookie"), "UID").substringBefore('_') != id) throw NetdiskException("115 账号与凭据不匹配")
        val credentials = Credentials(Profile(id, "115 用户 $id"), pairs.joinToString("; "))
        // If the profile lookup fails with a NetdiskException, login still succeeds and keeps the
        // placeholder profile built from the id; other exceptions propagate.
        val profile = try { profile(credentials) } catch (error: NetdiskException) { return credentials }
        return Credentials(profile, credentials.cookie)
    }

    suspend fun profile(c: Credentials): Profile {
        val data = at(json(request(url("https://passportapi.115.com/app/1.0/$CLIENT/1.0/user/base_info"), c.cookie)), "data")
        val id = field(data, "user_id")
        // A different user_id means the cookie now belongs to another account, so this is reported
        // as an expired login.
        if (id != c.profile.id) throw NetdiskException("115 账号验证不一致，请重新扫码", FailureKind.LoginExpired)
        return Profile(id, field(data, "user_name"), field(at(data, "face"), "face_m"))
    }

    suspend fun directories(c: Credentials, cid: String, offset: Long): DirectoryPage {
        // Rejects a non-numeric cid or an offset outside 0..1,000,000. Each page then holds at
        // most 100 entries, sorted by file name in ascending order.
        if (!numericId(cid) || offset !in 0..1_000_000) throw NetdiskException("目录参数无效")
        val request = request(url("https://webapi.115.com/files", "aid" to "1", "format" to "json", "cid" to cid, "offset" to offset.toString(), "limit" to "100", "o" to "file_name", "asc" to "1", "show_dir" to "1", "cur" to "1", "custom_order" to "1", "fc_mix" to "0"), c.cookie)
        val parsed = json(request)
        val list = at(parsed, "data") as? JsonArray ?: throw NetdiskException("115 目录响应不完整")
        val total = int(parsed, "count") ?: throw NetdiskException("115 目录总数缺失")
        // Entries with an empty fid are folders. Folders whose cid is not numeric are dropped
        // after mapping.
        val folders = list.filter { field(it, "fid").isEmpty() }.map {
            Directory(field(it, "cid"), field(it, "n"))
        }.filter { numericId(it.id) }
        val crumbs = (at(parsed, "path") as? JsonArray)?.map { Crumb(field(it, "cid"), field(it, "name")) }.orEmpty()
        // hasMore compares the entries seen so far with count. Offset 100 with 100 entries and
        // count 250 gives true, while offset 200 with 50 entries gives false.
        return DirectoryPage(folders, crumbs, offset + list.size < total)
    }

    suspend fun verifyFiles(c: Credentials, plan: Transfer, files: List<SourceFile>) {
        // Checks that the login is still valid and that the target folder can be listed before any
        // share pages are read.
        profile(c)
        directories(c, plan.targetCid, 0)
        // Each parent folder of the requested files is paged separately. Share entries that were
        // not requested are skipped.
        for ((parentId, requested) in files.groupBy { it.parentId }) {
            val found = mutableSetOf<String>()
            var offset = 0
            // 每个目录最多翻 100 页，每页 100 项。
            while (offset < 10_000) {
                val request = request(url("https://webapi.115.com/share/snap", "share_code" to plan.shareCode, "receive_code" to plan.receiveCode, "cid" to parentId, "offset" to offset.toString(), "limit" to "100"), c.cookie)
                val parsed = json(request)
                val list = at(at(parsed, "data"), "list") as? JsonArray ?: throw NetdiskException("分享文件列表缺失")
                for (item in list) {
                    val isFolder = field(item, "fid").isEmpty()
                    // A file is matched by its fid and a folder by its cid.
                    val id = field(item, "fid").ifEmpty { field(item, "cid") }
                    val source = requested.firstOrNull { it.id == id } ?: continue
                    // Matches by id alone are not enough: the normalized name and the folder/file
                    // type must also agree with the stored record.
                    if (comparableName(field(item, "n")) != comparableName(source.name) || isFolder != source.isDir) throw NetdiskException("分享文件名称或类型已变化，请重新核对资源")
                    found += id
                }
                // Paging stops once every requested id has been found or a short page shows the
                // listing has ended.
                if (found.size == requested.size || list.size < 100) break
                offset += 100
                delay(pageDelayMillis)
            }
            // Any requested id still not found after the last page fails the whole check.
            if (found.size != requested.size) throw NetdiskException("分享中未找到全部指定文件，请联系管理员更新资源")
        }
    }

    /**
     * Sends one POST with the file ids joined by commas. Unlike json, this method never throws for
     * server or network outcomes and maps them to a status instead.
     */
    suspend fun receive(c: Credentials, plan: Transfer, files: List<SourceFile>): TransferResult {
        val request = request(url("https://webapi.115.com/share/receive"), c.cookie, listOf(
            "user_id" to c.profile.id,
            "share_code" to plan.shareCode,
            "receive_code" to plan.receiveCode,
            "file_id" to files.joinToString(",") { it.id },
            "cid" to plan.targetCid,
        ))
        val parsed = try {
            http.exchange(request) { response ->
                try { readBody(response) } catch (error: NetdiskException) { null }
            }
        } catch (error: IOException) {
            // An I/O failure may happen after the request has already reached the server, so the
            // result is UNKNOWN rather than FAILED.
            return TransferResult("UNKNOWN", "请求已发出但未收到结果，请先在 115 保存目录确认，不要重复提交")
        } ?: return TransferResult("UNKNOWN", "115 返回状态或数据异常，请先在网盘中确认")
        if (stateIs(parsed, true)) return TransferResult("SUBMITTED", "115 已接收 ${files.size} 项转存，请到保存目录查看")
        if (stateIs(parsed, false)) return TransferResult("FAILED", failureMessage(parsed))
        // A body with no boolean state gives no proof either way.
        return TransferResult("UNKNOWN", "115 未返回明确状态，请到保存目录确认")
    }
}

/*
 * Normalizes names for comparison by decoding HTML entities and declares shared JSON, request
 * header and size constants. comparableName runs decodeEntities three times. decodeEntities scans
 * for '&' and passes the short name before ';' to entity. entity resolves named entities, or
 * numeric ones through entityCode.
 */
private val parser = Json { ignoreUnknownKeys = true }
private const val USER_AGENT = "Mozilla/5.0; Android/14; 115Life/1.0.0.1"
/**
 * 8 MiB, which is 8 * 1024 * 1024 = 8388608 bytes, kept as a Long.
 */
private const val BODY_LIMIT = 8L * 1024 * 1024
private const val CLIENT = "douyinmini"
/** Normalizes a name for comparison: decodes HTML entities up to three levels deep, drops backslashes and turns no-break spaces into spaces. */
internal fun comparableName(name: String): String {
    var decoded = name
    // Three passes undo nesting such as &amp;amp;lt; to &amp;lt; to &lt; to <.
    repeat(3) { decoded = decodeEntities(decoded) }
    return decoded.filterNot { it == '\\' }.replace('\u00A0', ' ')
}
/** Decodes one level of HTML entities; unknown or unterminated ones are kept as they are. */
private fun decodeEntities(value: String): String = buildString {
    var i = 0
    while (i < value.length) {
        if (value[i] != '&') { append(value[i]); i++; continue }
        val semi = value.indexOf(';', startIndex = i + 1)
        // Only a ';' within 12 characters after the '&' counts, so a lone '&' never swallows a
        // long stretch of text.
        val entity = if (semi in (i + 1)..(i + 12)) value.substring(i + 1, semi)
            .let(::entity) else null
        if (entity == null) { append('&'); i++ } else { appendCodePoint(entity); i = semi + 1 }
    }
}
private fun entity(value: String): Int? =
    when (value) { "amp" -> '&'; "lt" -> '<'; "gt" -> '>'; "quot" -> '"'; "apos" -> '\''; "nbsp" -> '\u00A0'; else -> null }?.code
        ?: when { value.startsWith("#x") || value.startsWith("#X") -> entityCode(value.drop(2),16); value.startsWith("#") -> entityCode(value.drop(1),10); else -> null }
/**
 * Rejects values above 0x10FFFF and surrogates, so appendCodePoint gets a valid code point; for
 * example, '#x41' gives 65.
 */
private fun entityCode(value: String, radix: Int): Int? = value.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' || radix == 16 && (c in 'a'..'f' || c in 'A'..'F') } }?.toLongOrNull(radix)?.takeIf { it in 0..0x10FFFF && it !in 0xD800..0xDFFF }?.toInt()
