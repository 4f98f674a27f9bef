/*
 * Stand-in catalogue for tests and the local run: reads the shipped data file (stubs/catalogue.json:
 * titles, people, resources with their file trees, shelves) and computes the platform API's
 * catalogue answers from it: media cards, /media filtering and paging, search by text and by pinyin
 * initials, detail, person pages, resource file lists and version contents.
 */
package com.alrelia.tv.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One entry of a resource's file tree; ids are numeric strings, "0" is the share root. */
class SFile(val id: String, val parent: String, val name: String, val dir: Boolean, var size: Long,
            val season: Int? = null, val episode: Int? = null) {
    fun json() = obj("id" to id, "parent_id" to parent, "name" to name, "is_dir" to dir, "size" to size,
        "season" to season, "episode_from" to episode, "episode_to" to episode)
}

/** [addedAt] is in milliseconds (see [tick]), so an update published right after a watch still counts. */
class Resource(val json: JsonObject, val files: List<SFile>, var addedAt: Long, var hidden: Boolean) {
    val id = json.str("id")
    val mediaId = json.str("media_id")

    /** The keys the /media quality filter takes, computed from the resource's tags. */
    val qualities: Set<String> = buildSet {
        val q = json.str("quality").uppercase(); val s = json.str("source").uppercase()
        if (s == "原盘") add("disc"); if (json.str("hdr").uppercase() == "DV") add("dv")
        if (q == "4K") add("4k"); if (s == "REMUX") add("remux"); if (q == "1080P") add("1080p")
    }

    fun path(f: SFile): String = generateSequence(files.firstOrNull { it.id == f.parent }) { p -> files.firstOrNull { it.id == p.parent } }
        .toList().reversed().joinToString("/") { it.name }
}

class Catalogue(data: JsonObject, start: Long) {
    val pageSize = data.num("page_size")?.toInt() ?: 20
    val titles: MutableList<JsonObject> = data.objs("titles").toMutableList()
    val people: Map<Long, JsonObject> = data.objs("people").associateBy { it.num("id")!! }
    private val presets: Map<String, List<Long>> = (data["genre_presets"] as? JsonObject).orEmpty()
        .mapValues { (_, v) -> (v as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.longOrNull } }
    val resources: MutableList<Resource> = data.objs("resources").mapIndexedTo(mutableListOf()) { i, r ->
        var next = 880_000_000L + (i + 1) * 10_000L
        val out = mutableListOf<SFile>()
        expand(r.objs("files"), "0", null, { (next++).toString() }, out)
        out.filter { it.dir }.reversed().forEach { d -> d.size = out.filter { it.parent == d.id }.sumOf { it.size } }
        Resource(r, out, start - (r.num("added_days_ago") ?: 30) * 86_400_000, r["hidden"] == JsonPrimitive(true))
    }

    /** Accounts asking for a title with no resource (set by the platform side, which keeps watchlists). */
    var requestCount: (String) -> Int = { 0 }

    // A node is a file {name,size}, a folder {dir,items}, or a season folder {dir,season,episodes:[a,b],
    // name:"…{ep}…",size,subs?,skip?} whose episode files are generated.
    private fun expand(spec: List<JsonObject>, parent: String, season: Int?, next: () -> String, out: MutableList<SFile>) {
        for (n in spec) {
            if (!n.containsKey("dir")) { out += SFile(next(), parent, n.str("name"), false, n.num("size") ?: 0, season, n.num("episode")?.toInt()); continue }
            val id = next()
            val s = n.num("season")?.toInt() ?: season
            out += SFile(id, parent, n.str("dir"), true, 0)
            n.list("episodes").takeIf { it.size == 2 }?.let { range ->
                val (a, b) = range.map { (it as JsonPrimitive).content.toInt() }
                val skip = n.list("skip").map { (it as JsonPrimitive).content.toInt() }
                for (ep in (a..b).filter { it !in skip }) {
                    val e = ep.toString().padStart(2, '0')
                    out += SFile(next(), id, n.str("name").replace("{ep}", e), false, n.num("size") ?: 0, s, ep)
                    if (n.containsKey("subs")) out += SFile(next(), id, n.str("subs").replace("{ep}", e), false, 48_000, s, ep)
                }
            }
            expand(n.objs("items"), id, s, next, out)
        }
    }

    fun title(id: String): JsonObject? = titles.firstOrNull { it.str("id") == id }
    fun live(mediaId: String): List<Resource> = resources.filter { !it.hidden && it.mediaId == mediaId }
    fun resource(id: String): Resource? = resources.firstOrNull { !it.hidden && it.id == id }
    fun copyTitle(id: String, count: Int) {
        val t = title(id) ?: throw IllegalArgumentException("no title $id")
        val r = live(id).first()
        for (n in 2..count + 1) {
            titles += t.with("id" to "$id-$n", "title" to "${t.str("title")} $n")
            resources += Resource(r.json.with("id" to "${r.id}-$n", "media_id" to "$id-$n"), r.files, r.addedAt, false)
        }
    }
    fun publish(id: String, at: Long) {
        val r = resources.firstOrNull { it.id == id } ?: throw IllegalArgumentException("no resource $id")
        r.hidden = false; r.addedAt = at
    }

    private fun genres(t: JsonObject) = t.list("genres").mapNotNull { (it as? JsonPrimitive)?.longOrNull }
    private fun updatedAt(t: JsonObject) = live(t.str("id")).maxOfOrNull { it.addedAt } ?: 0

    // ---- cards ----

    fun media(t: JsonObject): JsonObject {
        val live = live(t.str("id"))
        val tags = live.flatMap { r -> badges(r) }.toSet()
        return JsonObject(t.filterKeys { it in MEDIA_KEYS }).with(
            "resource_count" to live.size,
            "badge" to BADGES.firstOrNull { it in tags }.orEmpty(),
            "request_count" to if (live.isEmpty()) requestCount(t.str("id")) else 0,
        )
    }

    private fun badges(r: Resource): List<String> = buildList {
        val disc = "disc" in r.qualities
        if (disc && "4k" in r.qualities) add("DISC-4K"); if (disc && "1080p" in r.qualities) add("DISC-1080P")
        if (disc) add("DISC"); if ("dv" in r.qualities) add("DV"); if ("4k" in r.qualities) add("4K")
        if ("remux" in r.qualities) add("REMUX"); if ("1080p" in r.qualities) add("1080P")
    }

    fun transferMedia(mediaId: String): JsonObject? =
        title(mediaId)?.let { obj("id" to it.str("id"), "title" to it.str("title"), "poster_path" to it.str("poster_path")) }

    // ---- /media, shelves, search ----

    private fun norm(s: String) = s.lowercase().filterNot { it.isWhitespace() }

    fun textMatch(t: JsonObject, q: String): Boolean {
        val n = norm(q)
        return n.isNotEmpty() && (listOf(t.str("title"), t.str("original_title")) + t.strs("aliases")).any { norm(it).contains(n) }
    }

    private fun initialsMatch(initials: List<String>, code: String) = code.isNotEmpty() && initials.any { it.lowercase().contains(code.lowercase()) }

    /** Titles with at least one live resource that pass every filter in [p], sorted by p["sort"]. */
    fun find(p: Map<String, String>): List<JsonObject> {
        var list = titles.filter { live(it.str("id")).isNotEmpty() }
        fun has(key: String) = p[key]?.takeIf { it.isNotEmpty() }
        has("q")?.let { q -> list = list.filter { textMatch(it, q) } }
        has("kind")?.let { k ->
            list = list.filter { t ->
                val anim = 16L in genres(t)
                when (k) { "animation" -> anim; "movie", "tv" -> !anim && t.str("kind") == k; else -> t.str("kind") == k }
            }
        }
        has("genre")?.let { g -> val ids = presets[g].orEmpty(); list = list.filter { t -> genres(t).any { it in ids } } }
        has("genres")?.let { g -> val ids = g.split(',', '|').mapNotNull { it.trim().toLongOrNull() }; list = list.filter { t -> genres(t).any { it in ids } } }
        has("region")?.let { r -> val codes = r.split('|'); list = list.filter { t -> t.strs("regions").any { it in codes } } }
        has("year")?.let { y ->
            list = list.filter { t ->
                val year = t.str("release_date").take(4).toIntOrNull() ?: 0
                when {
                    y == "older" -> year in 1..1979
                    y.matches(Regex("\\d{4}s")) -> year / 10 == y.take(4).toInt() / 10
                    else -> year.toString() == y
                }
            }
        }
        has("quality")?.let { q -> list = list.filter { t -> live(t.str("id")).any { q in it.qualities } } }
        return when (p["sort"]) {
            "popular" -> list.sortedByDescending { it.num("popularity") ?: 0 }
            "rating" -> list.sortedByDescending { it.str("rating").toDoubleOrNull() ?: 0.0 }
            "released" -> list.sortedByDescending { it.str("release_date") }
            else -> list.sortedByDescending { updatedAt(it) }
        }
    }

    fun page(list: List<JsonObject>, page: Int) =
        obj("items" to list.drop((page.coerceAtLeast(1) - 1) * pageSize).take(pageSize).map(::media), "total" to list.size)

    fun home(kind: String, shelves: List<JsonObject>, displayMode: String): JsonObject {
        val extra = if (kind.isEmpty()) emptyMap() else mapOf("kind" to kind)
        val rows = shelves.map { s ->
            val q = (s["query"] as? JsonObject).orEmpty().mapValues { (_, v) -> (v as JsonPrimitive).content } + extra
            obj("key" to s.str("key"), "title" to s.str("title"), "style" to s.str("style").ifEmpty { "row" }, "query" to q,
                "items" to find(q).take((s.num("size") ?: 12).toInt()).map(::media))
        }.filter { it.list("items").isNotEmpty() }
        val hero = find(mapOf("sort" to "popular") + extra).filter { it.str("backdrop_path").isNotEmpty() }.take(3)
        return obj("hero" to hero.map(::media), "shelves" to rows, "display_mode" to displayMode)
    }

    fun search(q: String?, initials: String?): JsonObject {
        val hits = titles.filter { if (q != null) textMatch(it, q) else initialsMatch(it.strs("initials"), initials.orEmpty()) }
            .sortedByDescending { it.num("popularity") ?: 0 }
        val (available, unavailable) = hits.partition { live(it.str("id")).isNotEmpty() }
        val found = people.values.filter { p ->
            if (q != null) listOf(p.str("name"), p.str("original_name")).any { norm(it).contains(norm(q)) && norm(q).isNotEmpty() }
            else initialsMatch(p.strs("initials"), initials.orEmpty())
        }
        return obj(
            "people" to found.map { p -> JsonObject(p.filterKeys { it != "initials" }).with("count" to creditedIn(p.num("id")!!).size) },
            "available" to obj("items" to available.take(pageSize).map(::media), "total" to available.size),
            "unavailable" to unavailable.map(::media),
        )
    }

    // ---- detail, people ----

    private fun creditedIn(person: Long) = titles.filter { t -> t.objs("credits").any { it.num("person") == person } }

    /** Titles a test has withdrawn: their detail answers 404, their versions' contents 410 (see StubServer.withdraw). */
    val withdrawn = mutableSetOf<String>()

    fun detail(id: String): JsonObject {
        val t = title(id)?.takeIf { id !in withdrawn } ?: throw Fail(404, "not_found", "影片不存在")
        val credits = t.objs("credits").mapNotNull { c ->
            val p = people[c.num("person")] ?: return@mapNotNull null
            obj("person_id" to p.num("id"), "name" to p.str("name"), "original_name" to p.str("original_name"),
                "profile_path" to p.str("profile_path"), "role" to c.str("role"), "character" to c.str("character"))
        }
        return obj("media" to media(t), "aliases" to t.strs("aliases"), "seasons" to t.objs("seasons"),
            "resources" to live(id).map(::resourceJson), "attribution" to t.str("attribution"), "credits" to credits)
    }

    fun person(id: Long): JsonObject {
        val p = people[id] ?: throw Fail(404, "not_found", "人物不存在")
        val items = creditedIn(id).map { t ->
            obj("media" to media(t), "roles" to t.objs("credits").filter { it.num("person") == id }
                .map { obj("role" to it.str("role"), "character" to it.str("character")) })
        }
        return obj("person" to JsonObject(p.filterKeys { it != "initials" }), "items" to items)
    }

    // ---- resources ----

    private fun top(r: Resource) = r.files.filter { it.parent == "0" }.singleOrNull()

    fun resourceJson(r: Resource): JsonObject {
        val videos = r.files.filter { isVideo(it.name) }
        val seasons = videos.mapNotNull { it.season }.groupingBy { it }.eachCount()
        return JsonObject(r.json.filterKeys { it in RESOURCE_KEYS }).with(
            "episodes" to videos.filter { it.episode != null }.map {
                obj("season" to it.season, "episode_from" to it.episode, "episode_to" to it.episode, "is_dir" to false)
            },
            "size" to r.files.filter { !it.dir }.sumOf { it.size },
            "default_name" to top(r)?.name, "default_size" to top(r)?.size,
            "status" to "active",
            "episode_counts" to seasons.takeIf { it.isNotEmpty() }?.mapKeys { it.key.toString() },
        )
    }

    /** The /resources/{id}/contents answer without `views` (the platform side adds the quota). */
    fun contents(r: Resource): JsonObject {
        val t = title(r.mediaId)
        val files = r.files.filter { !it.dir }
        val videos = files.filter { isVideo(it.name) }
        fun cf(f: SFile) = obj("name" to f.name, "size" to f.size, "lang" to lang(f.name), "dir" to r.path(f))
        val groups = mutableListOf<JsonObject>()
        for (s in files.mapNotNull { it.season }.distinct().sorted()) {
            val inSeason = files.filter { it.season == s && it.episode != null }
            val info = t?.objs("seasons")?.firstOrNull { it.num("number") == s.toLong() }
            val expected = info?.num("episode_count")?.toInt() ?: 0
            val aired = info?.num("aired")?.toInt()
            val have = inSeason.filter { isVideo(it.name) }.mapNotNull { it.episode }.toSet()
            val upTo = if (aired != null && aired in 1 until expected) aired else expected
            val names = inSeason.filter { isVideo(it.name) }.map { it.name }
            groups += obj(
                "kind" to "season", "season" to s, "size" to inSeason.sumOf { it.size }, "listed" to true,
                "expected" to expected, "aired" to aired, "missing" to (1..upTo).filter { it !in have },
                "pattern" to if (names.size >= 2) obj("prefix" to names.reduce(String::commonPrefixWith), "suffix" to names.reduce(String::commonSuffixWith)) else null,
                "episodes" to inSeason.groupBy { it.episode!! }.toSortedMap().map { (ep, fs) ->
                    obj("from" to ep, "to" to ep, "files" to fs.filter { isVideo(it.name) }.map(::cf), "subtitles" to fs.filter { isSub(it.name) }.map(::cf))
                },
            )
        }
        val loose = files.filter { it.episode == null }
        val (extras, rest) = loose.partition { f -> r.path(f).split('/').any { it.lowercase() in EXTRAS } }
        rest.filter { isVideo(it.name) }.takeIf { it.isNotEmpty() }?.let { groups += obj("kind" to "main", "size" to it.sumOf { f -> f.size }, "files" to it.map(::cf)) }
        extras.takeIf { it.isNotEmpty() }?.let { groups += obj("kind" to "extras", "size" to it.sumOf { f -> f.size }, "files" to it.map(::cf)) }
        rest.filter { isSub(it.name) }.takeIf { it.isNotEmpty() }?.let { groups += obj("kind" to "subtitles", "size" to it.sumOf { f -> f.size }, "files" to it.map(::cf)) }
        return obj(
            "name" to (top(r)?.name ?: r.json.str("label")), "truncated" to false,
            "episode_counts" to videos.mapNotNull { it.season }.groupingBy { it.toString() }.eachCount(),
            "kind" to (t?.str("kind") ?: ""), "videos" to videos.size, "size" to files.sumOf { it.size }, "groups" to groups,
        )
    }

    private fun isVideo(name: String) = name.substringAfterLast('.').lowercase() in setOf("mkv", "mp4", "ts", "m2ts", "iso")
    private fun isSub(name: String) = name.substringAfterLast('.').lowercase() in setOf("srt", "ass", "sup")
    private fun lang(name: String) = if (!isSub(name)) "" else when {
        ".chs" in name || ".zh" in name -> "中"; ".cht" in name -> "繁"; ".eng" in name || ".en." in name -> "英"; else -> ""
    }

    companion object {
        val MEDIA_KEYS = setOf("id", "kind", "tmdb_id", "title", "original_title", "release_date", "overview", "poster_path",
            "backdrop_path", "genres", "rating", "runtime", "regions", "tint")
        val RESOURCE_KEYS = setOf("id", "media_id", "label", "quality", "source", "video_codec", "hdr", "audio", "subtitles", "tier")
        val BADGES = listOf("DISC-4K", "DV", "4K", "DISC-1080P", "DISC", "REMUX", "1080P")
        val EXTRAS = setOf("extras", "featurettes", "花絮", "sp")
    }
}

private fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())
