/*
 * Journals transfer submissions by id so that none is resubmitted blindly: begin stores an UNKNOWN
 * placeholder, finish replaces that placeholder with the real result, and ack marks entries as
 * reported. encode and decode carry the whole map as a single string.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The JSON the journal is stored as, and its shape: one entry per transfer id. */
private val journalJson = Json { ignoreUnknownKeys = true }
private val journalFormat: KSerializer<Map<String, JournalEntry>> =
    MapSerializer(String.serializer(), JournalEntry.serializer())

internal class TransferJournal private constructor(private val entries: MutableMap<String, JournalEntry>) {
    constructor() : this(linkedMapOf())

    fun result(id: String): TransferResult? = entries[id]?.result

    fun lookup(ids: List<String>): List<JournalResult> = ids.mapNotNull { id ->
        entries[id]?.let { JournalResult(id, it.result.state, it.result.message) }
    }

    @Throws(NetdiskException::class)
    fun begin(id: String, expiresAt: Long, now: Long) {
        if (id in entries) throw NetdiskException("此任务已有本机提交记录，请先核对结果")
        // This runs before the size cap so that stale reported entries free room. With now =
        // 200000, it drops reported entries whose expiresAt is at most 113600, and unreported
        // entries are kept at any age.
        entries.values.removeAll { it.reported && it.expiresAt <= now - 86400 }
        if (entries.size >= 4096) throw NetdiskException("待确认转存记录过多，请先同步历史任务")
        entries[id] = JournalEntry(expiresAt, TransferResult("UNKNOWN", "此任务已有提交记录，请先在 115 中核对，不会自动重复提交"))
    }

    /**
     * Ids never passed to begin are ignored.
     */
    fun finish(id: String, result: TransferResult) { entries[id]?.let { entries[id] = it.copy(result = result) } }

    fun ack(ids: List<String>) { for (id in ids) entries[id]?.let { entries[id] = it.copy(reported = true) } }

    fun encode(): String = journalJson.encodeToString(journalFormat, entries)

    companion object {
        fun decode(raw: String): TransferJournal =
            TransferJournal(journalJson.decodeFromString(journalFormat, raw).toMutableMap())
    }
}
