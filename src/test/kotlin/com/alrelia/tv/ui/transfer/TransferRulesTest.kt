/*
 * Checks the transfer rules without any UI: validatePlan against a fixed plan and clock,
 * reconcileTransfers against an in-memory Recovery, and TransferViewModel.keyReusable as a table
 * of cases. Each refusal is matched by its exact message, so a change in wording fails here. Only
 * runBlocking is needed, for the suspending reconcile.
 */
package com.alrelia.tv.ui.transfer

import com.alrelia.tv.core.api.SourceFile
import com.alrelia.tv.core.api.Transfer
import com.alrelia.tv.core.netdisk.JournalResult
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Recovery
import com.alrelia.tv.core.netdisk.reconcileTransfers
import com.alrelia.tv.core.netdisk.validatePlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules a transfer rests on: the plan check before the drive receives, journal reconciliation, idempotency-key reuse. */
class TransferRulesTest {
    /**
     * A fixed clock keeps the expiry cases exact; the plan expires 600 after it.
     */
    private val now = 1_000_000L
    private val plan = Transfer(
        id = "tr1", accountId = "3800000001", targetCid = "42", state = "READY",
        files = listOf(SourceFile("11", "10", "a.mkv"), SourceFile("12", "10", "b.srt")),
        shareCode = "Abc123", receiveCode = "x9k2", expiresAt = now + 600,
    )

    /**
     * Returns the refusal's message; if validatePlan passes, fail throws an AssertionError, which
     * the catch does not take, so the test fails showing the plan and the selection.
     */
    private fun refusal(p: Transfer, selected: List<String> = listOf("11"), account: String = "3800000001"): String = try {
        validatePlan(p, account, selected, now)
        fail("passed: $p $selected"); ""
    } catch (e: NetdiskException) {
        e.message.orEmpty()
    }

    @Test fun validatePlanRefusesEveryBrokenRuleAndKeepsTheSelectionOrder() {
        // The result follows the selection order, 12 then 11, not the plan's file order.
        assertEquals(listOf("12", "11"), validatePlan(plan, "3800000001", listOf("12", "11"), now).map { it.id })
        val expired = "转存授权无效或已过期，请重新确认"
        assertEquals(expired, refusal(plan.copy(state = "SUBMITTED")))
        // Expiry exactly at now is refused, as is one 3601 past now, while the plan's now + 600
        // passes.
        assertEquals(expired, refusal(plan.copy(expiresAt = now)))
        assertEquals(expired, refusal(plan.copy(expiresAt = now + 3601)))
        val changed = "115 账号已变化，请重新选择保存目录"
        assertEquals(changed, refusal(plan, account = "3800000002"))
        // The target is compared with the plan's, "42", so any other value counts as a changed
        // account.
        assertEquals(changed, refusal(plan.copy(targetCid = "root")))
        assertEquals("分享参数无效", refusal(plan.copy(shareCode = "ab")))
        assertEquals("分享参数无效", refusal(plan.copy(shareCode = "abc-123")))
        // 22 characters outside ASCII make the receive code invalid.
        assertEquals("分享参数无效", refusal(plan.copy(receiveCode = "码".repeat(22))))
        assertEquals("请选取 1–100 个文件或目录", refusal(plan, selected = emptyList()))
        // 0 and 101 selected ids both fall outside the 1 to 100 range.
        assertEquals("请选取 1–100 个文件或目录", refusal(plan, selected = List(101) { "$it" }))
        assertEquals("文件 ID 重复或无效", refusal(plan, selected = listOf("11", "11")))
        // "13" is not among the plan's files.
        assertEquals("选择了未授权的文件", refusal(plan, selected = listOf("13")))
        // The plan file's second field is empty here.
        assertEquals("资源缺少文件范围，请联系管理员重新关联", refusal(plan.copy(files = listOf(SourceFile("11", "", "a.mkv")))))
    }

    @Test fun reconcileSettlesOpenRowsFromTheJournalAndAcksWhatIsReported() = runBlocking {
        val reported = mutableListOf<String>()
        val acked = mutableListOf<String>()
        val recovery = object : Recovery {
            override suspend fun report(id: String, state: String, detail: String) {
                // Reporting t2 throws, as it would while offline.
                if (id == "t2") error("offline")
                reported += "$id $state $detail"
            }
            // The journal also holds t9, which has no row, and t3 only as BEGUN.
            override suspend fun read(ids: List<String>) = listOf(
                JournalResult("t1", "SUBMITTED", "已提交"), JournalResult("t2", "FAILED", "空间不足"),
                JournalResult("t3", "BEGUN", ""), JournalResult("t9", "SUBMITTED", ""),
            )
            override suspend fun ack(ids: List<String>) { acked += ids }
        }
        // t4 has no journal entry and is already SUBMITTED.
        val rows = listOf("t1" to "READY", "t2" to "UNKNOWN", "t3" to "READY", "t4" to "SUBMITTED").map { (id, s) -> Transfer(id = id, state = s) }
        val out = reconcileTransfers(rows, recovery).associateBy { it.id }
        // Only t1 is reported: t2's report threw, t3 is only BEGUN and t9 has no row.
        assertEquals(listOf("t1 SUBMITTED 已提交"), reported)
        assertEquals("SUBMITTED", out.getValue("t1").state)
        assertEquals("FAILED", out.getValue("t2").state)
        // t2 still takes FAILED from the journal but keeps reportPending because its report threw.
        assertTrue(out.getValue("t2").reportPending)
        assertEquals("READY", out.getValue("t3").state)
        assertFalse(out.getValue("t3").reportPending)
        // t1 is acked after its report and t4 as an already submitted row; t2, whose report
        // failed, and t3 are not. Compared as a set, so order and repeats are not checked.
        assertEquals(setOf("t1", "t4"), acked.toSet())
    }

    @Test fun theKeyIsReusedOnlyWhileTheSameTaskCanComeBack() {
        assertTrue(TransferViewModel.keyReusable("READY", null))
        // The key may be reused while the state is READY or REVEAL_UNKNOWN, or after a network
        // error.
        assertTrue(TransferViewModel.keyReusable("REVEAL_UNKNOWN", null))
        assertTrue(TransferViewModel.keyReusable(null, "network"))
        assertFalse(TransferViewModel.keyReusable(null, "vip_required"))
        // SUBMITTED, UNKNOWN and a vip_required error each mean a new key.
        assertFalse(TransferViewModel.keyReusable("SUBMITTED", null))
        assertFalse(TransferViewModel.keyReusable("UNKNOWN", null))
    }
}
