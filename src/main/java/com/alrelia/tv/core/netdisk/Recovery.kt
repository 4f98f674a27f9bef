package com.alrelia.tv.core.netdisk

/**
 * 意图日志的写入、读取与确认。
 */
public interface Recovery {
    /** 写一笔日志。 */
    public suspend fun report(id: String, state: String, detail: String)

    /** 读日志。 */
    public suspend fun read(ids: List<String>): List<JournalResult>

    /** 确认日志。 */
    public suspend fun ack(ids: List<String>)
}
