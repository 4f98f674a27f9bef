/*
 * Reconciles transfer rows with the recovery journal: READY or UNKNOWN rows take the state and
 * message of a matching journal entry and re-report it, while SUBMITTED or FAILED rows are only
 * acked. Acks go out in one batched call whose failure is swallowed, but a failing journal read
 * propagates.
 */
@file:JvmName("RecoveryKt")

package com.alrelia.tv.core.netdisk

import com.alrelia.tv.core.api.Transfer
import java.util.concurrent.CancellationException

/**
 * Rows already in these states skip the journal lookup and are acked directly.
 */
private val finalStates: Set<String> = setOf("SUBMITTED", "FAILED")
/**
 * Entries in any other state are dropped, leaving that row unchanged.
 */
private val journalStates: Set<String> = setOf("SUBMITTED", "FAILED", "UNKNOWN")

/** 执行 [block]，吞掉除取消以外的异常。 */
private suspend fun quietly(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is never swallowed with ordinary errors.
        throw e
    } catch (_: Exception) {
    }
}

/**
 * `READY`/`UNKNOWN` 行若有 `SUBMITTED`/`FAILED`/`UNKNOWN` 日志，则按日志更新状态并补报，补报成功的行 ack，
 * 补报失败的行标记 `reportPending`；已处于 `SUBMITTED`/`FAILED` 的行直接 ack。
 */
public suspend fun reconcileTransfers(items: List<Transfer>, recovery: Recovery): List<Transfer> {
    val pending = items.filter { it.state == "READY" || it.state == "UNKNOWN" }
    val stale = items.filter { it.state in finalStates }
    val ack = stale.map { it.id }.toMutableList()
    if (pending.isEmpty()) {
        if (ack.isNotEmpty()) quietly { recovery.ack(ack) }
        return items
    }
    val ids = pending.map { it.id }.toSet()
    val journal = recovery.read(ids.toList())
        .filter { it.id in ids && it.state in journalStates }
        .associateBy { it.id }

    val reconciled = items.map { item ->
        val entry = journal[item.id] ?: return@map item
        // A READY row with a FAILED entry becomes FAILED and is acked only if its report succeeds;
        // otherwise reportPending is set again.
        var next = item.copy(state = entry.state, detail = entry.message, reportPending = false)
        try {
            recovery.report(item.id, entry.state, entry.message)
            ack.add(item.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            next = next.copy(reportPending = true)
        }
        next
    }
    if (ack.isNotEmpty()) quietly { recovery.ack(ack) }
    return reconciled
}
