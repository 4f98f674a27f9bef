/*
 * Stand-in for the 115 drive, for tests and the local run. Netdisk115's baseOverride points every
 * drive host at this server, which serves the QR login (token, status, login), the profile, folder
 * listings per drive account, and the shares the platform stand-in creates for a prepared transfer
 * (/share/snap lists them, /share/receive copies the chosen files into the account's folder).
 * Replies have the drive's shape: {"state": true|false, …, "errno", "error"}.
 */
package com.alrelia.tv.stubs

import kotlinx.serialization.json.JsonObject

class DriveUser(val id: String, val name: String)
class Node(val id: String, val owner: String, val parent: String, val name: String, val dir: Boolean, val size: Long)
class DriveQr(val uid: String, val sign: String, val time: Long) { var approved = false; var user: String? = null }
class Share(val code: String, val receive: String, val expires: Long, val resource: Resource, val chosen: Set<String>) {
    /** The chosen items and everything below the chosen folders. */
    val visible: Set<String> = buildSet {
        addAll(chosen)
        var grew = true
        while (grew) grew = resource.files.filter { it.parent in this && it.id !in this }.map { add(it.id) }.isNotEmpty()
    }
}

/** A drive refusal: answered with HTTP 200 and state false, as the drive does. */
private class Refuse(val errno: Long, message: String) : Exception(message)

class DriveStub(private val server: StubServer) {
    private val users = mutableListOf<DriveUser>()
    private val nodes = mutableListOf<Node>()
    private val qrs = mutableListOf<DriveQr>()
    private val cookies = mutableMapOf<String, String>() // SEID → user id
    private val shares = mutableListOf<Share>()
    private var ids = 2_600_000_000_000L

    fun hasUser(id: String) = users.any { it.id == id }

    /** Forgets every drive login, so the stored cookies answer "登录已过期". */
    fun expireLogins() = cookies.clear()

    /** The approval URL of the newest QR code, the one the TV shows. */
    val lastQr: String? get() = qrs.lastOrNull()?.let { "${server.driveUrl}/approve/drive/${it.uid}" }

    fun names(userId: String, cid: String) = nodes.filter { it.owner == userId && it.parent == cid }.map { it.name }

    /** Shares [chosen] files of [r] until [expires]; returns the share code and the receive code. */
    fun share(r: Resource, chosen: Set<String>, expires: Long): Pair<String, String> {
        val s = Share(token(12), token(4).lowercase(), expires, r, chosen)
        shares += s
        return s.code to s.receive
    }

    private fun newUser(): DriveUser {
        val u = DriveUser((3_800_000_001L + users.size).toString(), "115 替身用户 ${users.size + 1}")
        users += u
        listOf("我的接收", "电影", "剧集").forEach { nodes += Node((ids++).toString(), u.id, "0", it, true, 0) }
        return u
    }

    fun approve(uid: String, user: String?): Reply {
        val qr = qrs.firstOrNull { it.uid == uid && now() - it.time < 300 } ?: return Reply.html("二维码已失效", "请在电视上重新生成二维码。", 404)
        qr.approved = true
        qr.user = user?.takeIf(::hasUser)
        return Reply.html("已确认登录", "115 替身账号已确认，电视将完成登录。")
    }

    private fun caller(c: Call): DriveUser {
        val jar = c.header("Cookie").orEmpty().split(";").associate { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }
        val id = cookies[jar["SEID"].orEmpty()]
        if (id == null || jar["UID"]?.substringBefore('_') != id) throw Refuse(40_100_000, "登录已过期，请重新登录")
        return users.first { it.id == id }
    }

    private fun folder(u: DriveUser, cid: String) {
        if (cid != "0" && nodes.none { it.id == cid && it.owner == u.id && it.dir }) throw Refuse(70_004, "目录不存在")
    }

    private fun share(code: String, receive: String): Share {
        val s = shares.firstOrNull { it.code == code } ?: throw Refuse(4_100_009, "分享已取消或不存在")
        if (s.expires <= now()) throw Refuse(4_100_010, "分享已过期")
        if (s.receive != receive) throw Refuse(4_100_012, "提取码错误")
        return s
    }

    private fun copy(r: Resource, f: SFile, owner: String, into: String) {
        val id = (ids++).toString()
        nodes += Node(id, owner, into, f.name, f.dir, f.size)
        r.files.filter { it.parent == f.id }.forEach { copy(r, it, owner, id) }
    }

    fun routes(r: Router) {
        fun drive(method: String, path: String, handle: (Call) -> JsonObject) = r.add(method, path) { c ->
            Reply.json(try { handle(c) } catch (e: Refuse) { obj("state" to false, "errno" to e.errno, "error" to e.message) })
        }

        drive("GET", "/api/1.0/douyinmini/1.0/token") { _ ->
            val qr = DriveQr(hex(16), hex(40), now()).also { qrs += it }
            obj("state" to 1, "data" to obj("uid" to qr.uid, "qrcode" to "${server.driveUrl}/approve/drive/${qr.uid}", "time" to qr.time, "sign" to qr.sign))
        }
        drive("GET", "/get/status/") { c ->
            val qr = qrs.firstOrNull { it.uid == c.query["uid"] && it.sign == c.query["sign"] }
            val status = when { qr == null || now() - qr.time >= 300 -> -1; qr.approved -> 2; else -> 0 }
            obj("state" to 1, "data" to obj("status" to status))
        }
        drive("POST", "/app/1.0/douyinmini/1.0/login/qrcode") { c ->
            val qr = qrs.firstOrNull { it.uid == c.form["account"] && it.approved } ?: throw Refuse(40_101_017, "二维码未确认或已失效")
            qrs.remove(qr)
            val u = users.firstOrNull { it.id == qr.user } ?: newUser()
            val seid = hex(48)
            cookies[seid] = u.id
            obj("state" to true, "data" to obj("user_id" to u.id,
                "cookie" to obj("UID" to "${u.id}_A1_${now()}", "CID" to hex(32), "SEID" to seid, "KID" to hex(16))))
        }
        drive("GET", "/app/1.0/douyinmini/1.0/user/base_info") { c ->
            val u = caller(c)
            obj("state" to true, "data" to obj("user_id" to u.id, "user_name" to u.name,
                "face" to obj("face_m" to "${server.apiUrl}/api/v1/images/w100/face_${u.id}.png")))
        }
        drive("GET", "/files") { c ->
            val u = caller(c)
            val cid = c.query["cid"] ?: "0"
            folder(u, cid)
            val all = nodes.filter { it.owner == u.id && it.parent == cid }.sortedWith(compareBy({ !it.dir }, { it.name }))
            val offset = c.query["offset"]?.toIntOrNull() ?: 0
            val limit = (c.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
            val crumbs = generateSequence(nodes.firstOrNull { it.id == cid }) { n -> nodes.firstOrNull { it.id == n.parent } }.toList().reversed()
            obj("state" to true, "count" to all.size, "cid" to cid, "offset" to offset,
                "data" to all.drop(offset).take(limit).map { n ->
                    if (n.dir) obj("cid" to n.id, "pid" to n.parent, "n" to n.name) else obj("fid" to n.id, "cid" to n.parent, "n" to n.name, "s" to n.size)
                },
                "path" to listOf(obj("cid" to "0", "name" to "根目录")) + crumbs.map { obj("cid" to it.id, "name" to it.name) })
        }
        drive("GET", "/share/snap") { c ->
            caller(c)
            val s = share(c.query["share_code"].orEmpty(), c.query["receive_code"].orEmpty())
            val cid = c.query["cid"] ?: "0"
            val all = s.resource.files.filter { it.id in s.visible && it.parent == cid }
            val offset = c.query["offset"]?.toIntOrNull() ?: 0
            val limit = (c.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
            obj("state" to true, "data" to obj("count" to all.size, "list" to all.drop(offset).take(limit).map { f ->
                if (f.dir) obj("cid" to f.id, "pid" to f.parent, "n" to f.name) else obj("fid" to f.id, "cid" to f.parent, "n" to f.name, "s" to f.size)
            }))
        }
        drive("POST", "/share/receive") { c ->
            val u = caller(c)
            if (c.form["user_id"] != u.id) throw Refuse(40_100_000, "账号与登录不一致，请重新登录")
            val s = share(c.form["share_code"].orEmpty(), c.form["receive_code"].orEmpty())
            val cid = c.form["cid"].orEmpty()
            folder(u, cid)
            val picked = c.form["file_id"].orEmpty().split(',').filter { it.isNotEmpty() }
            if (picked.isEmpty() || picked.any { it !in s.visible }) throw Refuse(4_200_001, "文件不存在或已被删除")
            picked.forEach { id -> copy(s.resource, s.resource.files.first { it.id == id }, u.id, cid) }
            obj("state" to true, "data" to obj("count" to picked.size))
        }
    }
}
