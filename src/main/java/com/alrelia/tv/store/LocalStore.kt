/*
 * Keeps small client-side values in a Vault as JSON or decimal-number strings, under fixed keys or
 * keys suffixed with an account or user id. Every read goes through read or parse, which turn both
 * a vault exception and an unparseable value into null. Public getters then fall back to an empty
 * list, an empty map, null or zero. Writes go through write, which drops vault errors, and the
 * clear methods pass null to vault.set. Updates to the search list, the folder map and the seen
 * marks read the current value, change it and write it back whole.
 */
package com.alrelia.tv.store

import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.core.netdisk.Vault
import com.alrelia.tv.core.netdisk.numericId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds one JSON object mapping transfer id to folder path string.
 */
private const val FOLDERS: String = "transfer.folders"

/**
 * Upper bound on entries in the FOLDERS map, enforced only by rememberFolder.
 */
private const val MAX_FOLDERS: Int = 200

/**
 * Prefix for per-user keys holding a decimal Long as text, as does WISHES_SEEN.
 */
private const val REPORTS_SEEN: String = "reports.seen"

/**
 * Holds a JSON array of strings.
 */
private const val SEARCHES: String = "search.recent"

/**
 * Holds the skipped update code as decimal text.
 */
private const val UPDATE_SKIP: String = "update.skip"

private const val WISHES_SEEN: String = "wishes.seen"

/**
 * Small client-only state kept in the [Vault]: the recent-search list, the last and default
 * transfer destinations per account, the folder each transfer was saved to, what each user has
 * seen, and the skipped update.
 *
 * A failure reading or writing any of it degrades to _nothing remembered_ rather than an exception.
 */
class LocalStore(private val vault: Vault) {

    /**
     * Gives null both when the key holds nothing and when vault.get throws, so callers cannot tell
     * the two apart.
     */
    private fun read(key: String): String? =
        try {
            vault.get(key)
        } catch (e: Exception) {
            null
        }

    private fun write(key: String, value: String?) {
        // Exceptions from vault.set are caught and dropped, so callers get no signal that a value
        // was not stored.
        try {
            vault.set(key, value)
        } catch (e: Exception) {
        }
    }

    /** [block] over the stored string behind [key], or null — a missing key and a bad one alike. */
    private inline fun <T> parse(key: String, block: (String) -> T): T? =
        read(key)?.let {
            // Only exceptions from block are caught here, since read already handled vault errors;
            // a truncated value such as [“a” makes parseToJsonElement throw, so the result is
            // null.
            try {
                block(it)
            } catch (e: Exception) {
                null
            }
        }

    // ==================== Recent searches ====================

    /** Empty when nothing has been searched or the stored list is unreadable. */
    fun recentSearches(): List<String> =
        parse(SEARCHES) { raw ->
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }
        } ?: emptyList()

    /**
     * Record [entry] in the search history. Returns the list as stored, so the caller can show it
     * without a second read.
     */
    fun rememberSearch(entry: String): List<String> {
        // Where the entry goes and how long the list stays are decided by
        // core.display.rememberSearch; this class only reads the current list and stores its
        // result.
        val remembered = com.alrelia.tv.core.display.rememberSearch(recentSearches(), entry)
        write(SEARCHES, JsonArray(remembered.map { JsonPrimitive(it) }).toString())
        return remembered
    }

    /**
     * Writes null for the key rather than an empty JSON array.
     */
    fun clearSearches() = write(SEARCHES, null)

    // ==================== Where things went, and where you were ====================

    /** The path last recorded for [accountId] with [saveLastTarget], or null. */
    fun lastTarget(accountId: String): List<Crumb>? = readPath(targetKey(accountId))

    /** Record [path] as the last target for [accountId]. */
    fun saveLastTarget(accountId: String, path: List<Crumb>) = writePath(targetKey(accountId), path)

    /**
     * The default destination stored for [accountId].
     *
     * Null when there was none, or when what is stored is not a path starting at the root ("0")
     * whose ids are all numeric.
     */
    fun defaultTarget(accountId: String): List<Crumb>? {
        // A stored path that fails to parse counts as no default.
        val path = readPath(defaultKey(accountId)) ?: return null
        val first = path.firstOrNull()
        // An empty stored list gives null because firstOrNull is null, and a path whose first id
        // is 5 gives null whatever follows; every crumb, the root included, must pass numericId.
        if (first?.id == "0" && path.all { numericId(it.id) }) return path
        return null
    }

    /** Record [path] as the default destination for [accountId]. */
    fun saveDefaultTarget(accountId: String, path: List<Crumb>) =
        writePath(defaultKey(accountId), path)

    /** Forget the default destination for [accountId]. */
    fun clearDefaultTarget(accountId: String) = write(defaultKey(accountId), null)

    /**
     * Each element must be an object with id and name; one missing field makes getValue throw and
     * the whole path becomes null, never a shortened list.
     */
    private fun readPath(key: String): List<Crumb>? =
        read(key)?.let { raw ->
            try {
                Json.parseToJsonElement(raw).jsonArray.map { el ->
                    val o = el.jsonObject
                    Crumb(o.getValue("id").jsonPrimitive.content, o.getValue("name").jsonPrimitive.content)
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Stores the crumbs as a JSON array of id and name objects, the shape readPath expects.
     */
    private fun writePath(key: String, path: List<Crumb>) =
        write(
            key,
            JsonArray(
                path.map { c ->
                    buildJsonObject {
                        put("id", c.id)
                        put("name", c.name)
                    }
                },
            ).toString(),
        )

    /**
     * Keys carry the account id, so each account on the device keeps its own last and default
     * targets.
     */
    private fun targetKey(accountId: String) = "transfer.lastTarget.$accountId"

    private fun defaultKey(accountId: String) = "transfer.defaultTarget.$accountId"

    // ==================== Where each transfer was saved ====================

    /** The folder [transferId] was last put in, or null if none is recorded. */
    fun folderOf(transferId: String): String? = folders()[transferId]

    /**
     * JSON null values are skipped, but a nested object or array makes jsonPrimitive throw and the
     * whole map reads as empty; toMap keeps the stored key order, which rememberFolder relies on.
     */
    fun folders(): Map<String, String> =
        parse(FOLDERS) { raw ->
            Json.parseToJsonElement(raw).jsonObject.mapNotNull { (k, v) ->
                v.jsonPrimitive.contentOrNull?.let { k to it }
            }.toMap()
        } ?: emptyMap()

    /** Remember where [transferId] went, evicting the oldest entries once over [MAX_FOLDERS]. */
    fun rememberFolder(transferId: String, path: String) {
        // LinkedHashMap keeps insertion order, so the first keys are the oldest.
        val next = LinkedHashMap(folders())
        next.remove(transferId) // move it to the end
        next[transferId] = path
        // With 200 stored and a new id the size reaches 201 and the single oldest key is dropped;
        // saving an existing id again keeps the size and only moves it to the end.
        while (next.size > MAX_FOLDERS) next.remove(next.keys.first())
        // JsonObject writes keys in the map's order, so the oldest-first order survives until the
        // next folders() call.
        write(FOLDERS, JsonObject(next.mapValues { JsonPrimitive(it.value) }).toString())
    }

    // ==================== What this device has looked at ====================

    fun reportsSeen(userId: String): Long = seen(REPORTS_SEEN, userId)

    fun saveReportsSeen(userId: String, at: Long) = raiseSeen(REPORTS_SEEN, userId, at)

    fun wishesSeen(userId: String): Long = seen(WISHES_SEEN, userId)

    fun saveWishesSeen(userId: String, at: Long) = raiseSeen(WISHES_SEEN, userId, at)

    /** The stored mark for [prefix] and [userId]; zero when nothing positive was recorded. */
    private fun seen(prefix: String, userId: String): Long =
        parse(seenKey(prefix, userId)) { it.trim().toLong() }?.takeIf { it > 0 } ?: 0L

    /** Only ever move it forward. */
    private fun raiseSeen(prefix: String, userId: String, at: Long) {
        // With 500 stored, saving 300 writes nothing and saving 800 writes 800; an unreadable
        // stored value reads as 0, so any positive time replaces it.
        if (at > seen(prefix, userId)) write(seenKey(prefix, userId), at.toString())
    }

    /**
     * REPORTS_SEEN with user u1 gives the key reports.seen.u1.
     */
    private fun seenKey(prefix: String, userId: String) = "$prefix.$userId"

    // ==================== Update prompt ====================

    /** The update code the user chose to skip, or zero. */
    fun updateSkipped(): Long = parse(UPDATE_SKIP) { it.trim().toLong() } ?: 0L

    /**
     * Any code is stored, zero or negative included, and updateSkipped returns it unchanged,
     * unlike seen, which turns non-positive values into zero.
     */
    fun saveUpdateSkipped(code: Long) = write(UPDATE_SKIP, code.toString())
}
