package com.alrelia.tv.ui.records

import android.view.KeyEvent.KEYCODE_BACK
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alrelia.tv.AppRule
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.di.AppContainer
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The records page (and its list kept to the signed-in account) and the transfer page's ends (result, failure) through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecordsPageTest {
    @get:Rule val app = AppRule()

    private val c: AppContainer get() = app.container
    private fun node(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true)
    private fun text(t: String) = app.compose.onNodeWithText(t)
    private fun click(tag: String) { waitFor { has(tag) }; node(tag).performClick(); app.settle() }
    private fun has(tag: String) = app.compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /** Lets the app run (network, the drive's settle delay) until [done] holds or about 20 settles pass. */
    private fun waitFor(done: () -> Boolean) { repeat(20) { if (done()) return; app.settle() } }
    private fun shows(t: String) {
        waitFor { app.compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        text(t).assertExists()
    }

    /** A VIP account signed in and a drive bound, both through the app's own clients; returns the drive user id. */
    private fun vipWithDrive(): String = runBlocking {
        app.tokens.set(app.server.newAccount(vipDays = 30).refreshToken)
        URL(c.netdisk.startQr()).readText()
        c.netdisk.pollQr().account!!.id
    }

    /** Search → 星海远航 → 转存 → its first version: the transfer page's confirm form. */
    private fun openTransfer() {
        click("tab-Search")
        click("hot-m1")
        click("detail-primary")
        click("sheet-res-m1-dv")
        waitFor { has("transfer-submit") }
    }

    /** Submits while the drive login has ended: the drive refuses after the platform prepared the transfer. */
    private fun failTransfer() {
        openTransfer()
        app.server.expireDriveLogins()
        click("transfer-submit")
        shows("重试")
    }

    @Test fun aTransferLeftOpenByACrashIsSettledAtStartAndListedWithItsFolder() {
        val drive = vipWithDrive()
        // The app got as far as the drive's receive and the local folder note, then died before reporting.
        val crashed = runBlocking {
            val ids = c.platform.resourceFiles("res-m2-1080").items.map { it.id }
            val plan = c.platform.prepareTransfer("res-m2-1080", drive, "0", ids, "k-crash")
            c.netdisk.transfer(plan, ids)
            c.localStore.rememberFolder(plan.id, "根目录")
            plan.id
        }
        app.launch()
        fun state() = runBlocking { c.platform.transfers() }.single { it.id == crashed }.state
        waitFor { state() != "READY" }
        assertEquals("SUBMITTED", state())

        click("tab-Account")
        click("mine-records")
        waitFor { has("record-$crashed") }
        node("record-$crashed").assert(hasAnyDescendant(hasText("雾城谜案")))
            .assert(hasAnyDescendant(hasText("已提交"))).assert(hasAnyDescendant(hasText("保存到 根目录")))
    }

    @Test fun aFailedTransferIsReportedFromTheRecordsPageOpenedAtIt() {
        vipWithDrive()
        app.launch()
        failTransfer()
        text("反馈问题").performClick()
        app.settle()
        shows("转存失败")
        click("reason-transfer_failed")
        text("提交反馈").performClick()
        shows("已反馈，处理后会在这里显示回复")
        shows("已反馈 · 处理中")
    }

    @Test fun aLoadForTheAccountSignedOutMeanwhileShowsNothingOfIt() {
        app.launch(signedIn = true)
        val gate = CompletableDeferred<Unit>()
        // The signed-in account's list arrives, then is held until after the sign-out.
        val late = object : Platform by c.platform {
            override suspend fun transfers() = c.platform.transfers().also { gate.await() }
        }
        val vm = RecordsViewModel(late, c.netdisk, c.session, c.localStore)
        vm.load()
        app.settle()
        runBlocking { c.session.signOut() }
        vm.load()
        gate.complete(Unit)
        app.settle()
        assertEquals(RecordsViewModel.State.SignedOut, vm.state.value)
    }

    @Test fun aFailureOffersRetryAndBackLeavesThePage() {
        vipWithDrive()
        app.launch()
        failTransfer()
        app.press(KEYCODE_BACK)
        text("转存到 115").assertDoesNotExist()
        node("detail-title").assertExists()
    }
}
