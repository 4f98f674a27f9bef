/*
 * The sponsor (VIP), wishes and reports pages and the unseen-reply dots on 我的, from MainActivity
 * against the stand-in server. A second session of the same account (the phone) leaves reports
 * and wishes; the stand-in answers them. Billing there is never paid: orders stay pending and
 * activation codes are refused.
 */
package com.alrelia.tv.ui.vip

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.alrelia.tv.AppRule
import com.alrelia.tv.core.api.AlreliaApi
import com.alrelia.tv.core.api.ApiClient
import com.alrelia.tv.core.api.TokenStore
import com.alrelia.tv.core.netdisk.Netdisk115
import com.alrelia.tv.core.netdisk.NetdiskSession
import com.alrelia.tv.core.netdisk.Vault
import com.alrelia.tv.ui.wishes.WISH_SENT
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MinePagesTest {
    @get:Rule val app = AppRule()

    /**
     * useUnmergedTree matches tagged nodes even when Compose merges them into a parent's
     * semantics, so inner marks such as the reply dots can still be found.
     */
    private fun node(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true)
    private fun click(tag: String) { app.compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick); app.settle() }
    /**
     * A text can show on more than one node, so only the first match is clicked.
     */
    private fun clickText(text: String) {
        app.compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick); app.settle()
    }
    /**
     * Replaces the field's whole content rather than appending to it, so typing a second code at
     * the same field leaves only the new one.
     */
    private fun type(tag: String, text: String) { app.compose.onNodeWithTag(tag).performTextReplacement(text); app.settle() }
    private fun scrollTo(tag: String) = scrollTo(hasTestTag(tag))
    /** Scrolls the page to [to], waiting for what the page loads to hold it. */
    private fun scrollTo(to: SemanticsMatcher) = app.compose.waitUntil(AppRule.WAIT_MS) {
        // performScrollToNode throws while the page has not yet loaded the target. runCatching
        // turns that into false, so waitUntil keeps retrying until WAIT_MS. Only the first
        // scrollable node on screen is scrolled.
        runCatching { app.compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(to) }.isSuccess
    }

    /** Waits for [text] to show; [part] matches a part of a longer text. */
    private fun shown(text: String, part: Boolean = false) = app.compose.waitUntil(AppRule.WAIT_MS) {
        // A node counts as shown once any node with the text exists in the unmerged tree.
        // Otherwise waitUntil fails after WAIT_MS.
        app.compose.onAllNodesWithText(text, substring = part, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }



    /** Opens the 我的 row tagged [row]. */
    private fun open(row: String) { app.toAccount(); click(row) }

    /** Another session of the account [email], as the phone app holds. */
    private fun phone(email: String) = AlreliaApi(ApiClient(app.server.apiUrl, object : TokenStore {
        // The session starts from the refresh token of app.server.newAccount(email). set keeps
        // whatever token the client stores, so the next calls go on with that token.
        var token: String? = app.server.newAccount(email).refreshToken
        override suspend fun get() = token
        override suspend fun set(value: String?) { token = value }
    }))

    @Test fun vipShowsPlansAndLedgerPollsAPendingOrderQueriesItAndRefusesCodes() {
        app.launch(signedIn = true, vipDays = 30)
        open("mine-vip")
        shown("月度赞助")
        shown("年度赞助")
        scrollTo(hasText("测试开通 · 30 天", substring = true))

        click("plan-month")
        shown("选择支付方式")
        clickText("支付宝")
        node("pay-qr").assertExists()
        shown("应付 15.00 CNY")
        // Two passes while the QR shows must have synced the order at least twice. The count is
        // kept so later checks can tell a poll from a query.
        repeat(2) { app.pass(6) }
        val polled = app.server.orderSyncs
        assertTrue("no poll while the QR shows", polled >= 2)
        app.press(KEYCODE_BACK)
        node("pay-qr").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        repeat(2) { app.pass(6) }
        // Both Backs closed the QR and then the page. If the count still equals polled after two
        // more passes, polling stopped with the page.
        assertEquals("polling went on after the page closed", polled, app.server.orderSyncs)

        open("mine-vip")
        scrollTo(hasText("查询结果"))
        clickText("查询结果")
        shown("待支付")
        // Reopening the page did not restart polling: pressing 查询结果 adds exactly one sync.
        assertEquals(polled + 1, app.server.orderSyncs)

        scrollTo("code-input")
        type("code-input", "ABCD-EFGH-IJKL-MNOP")
        click("code-activate")
        shown("兑换码无效或已被使用")
        // Typing at the same field replaces the code, so only eight characters are sent and the
        // length message shows instead of the refusal.
        type("code-input", "ABCD-EFGH")
        click("code-activate")
        shown("请输入 16 位激活码")
    }

    @Test fun wishesNeedVipAreSentRefusedPastFiveOpenAndAFoundOneOpensItsTitle() {
        val seed = app.launch(signedIn = true)!!
        open("mine-wishes")
        // Without VIP the form is absent (no wish-title) and the list is still empty.
        shown("赞助后可以求片")
        node("wish-title").assertDoesNotExist()
        shown("还没有求片")

        app.server.setVip(seed.userId)
        // Launching again after setVip lets the app load the session with VIP, so the form shows.
        app.launch()
        open("mine-wishes")
        type("wish-title", "星海远航")
        type("wish-note", "4K 版本")
        click("wish-submit")
        shown(WISH_SENT)
        shown("4K 版本")
        shown("处理中")

        // The phone fills the open wishes meanwhile, so the TV's sixth is refused by the server.
        val phone = phone(seed.email)
        // The TV's wish plus these four makes five open wishes.
        runBlocking { repeat(4) { phone.sendWish("片 $it", "") } }
        type("wish-title", "第六部")
        click("wish-submit")
        shown("最多同时求片 5 部")
        // The refusal is checked against the reloaded list, whose count text must already read
        // five.
        shown("处理中的求片已有 5 条", part = true) // the list reloads before the form closes

        // The wish id is read through the phone's session, because the TV shows no ids.
        val id = runBlocking { phone.myWishes() }.items.first { it.title == "星海远航" }.id
        app.server.answer(id, "found", "已上架，去看看")
        // Leaving the page and opening it again reloads the list with the server's answer.
        app.press(KEYCODE_BACK)
        click("mine-wishes")
        scrollTo("wish-$id")
        shown("回复：已上架，去看看")
        click("wish-$id")
        // Clicking a found wish opens its title, so the wishes list and its row are gone.
        node("wish-$id").assertDoesNotExist()
    }

    @Test fun reportsListTitleAndTransferReportsWithStatesAndRepliesAndOpenATitle() {
        val seed = app.server.newAccount(vipDays = 30)
        val phone = phone(seed.email)
        // An in-memory Vault for the drive session: setting null removes the key.
        val vault = object : Vault {
            val map = HashMap<String, String>()
            override fun get(key: String) = map[key]
            override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
        }
        // The zero delays keep the QR sign-in and the file listing from waiting on timers during
        // the test.
        val drive = NetdiskSession(Netdisk115(baseOverride = app.server.driveUrl.toHttpUrl(), pageDelayMillis = 0), vault, settleMillis = 0)
        runBlocking {
            app.server.answer(phone.sendTitleReport("m1", "wrong", "").id, "resolved", "已更正")
            URL(drive.startQr()).readText()
            // The poll right after fetching the QR address is expected to return an account; its
            // id is the transfer target.
            val account = drive.pollQr().account!!.id
            val file = phone.resourceFiles("res-m2-1080").items.first { !it.isDir }
            phone.reportProblem(phone.prepareTransfer("res-m2-1080", account, "0", listOf(file.id), "k1").id, "other", "缺集")
            // Storing the seed's refresh token signs the TV into the same account as the phone
            // when it launches.
            app.tokens.set(seed.refreshToken)
        }
        app.launch()
        open("mine-reports")
        shown("星海远航")
        shown("影片反馈")
        shown("已处理")
        shown("回复：已更正")
        shown("雾城谜案")
        shown("转存反馈")
        shown("处理中")
        shown("缺集")

        // The newest report holds focus: Enter opens its title, Back comes back to it.
        app.press(KEYCODE_DPAD_CENTER)
        shown("The Fog City Case")
        app.press(KEYCODE_BACK)
        shown("回复：已更正")
        // Down moves to the older report, the title report on m1, and Enter opens its title.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        shown("Voyage Across the Star Sea")
    }

    @Test fun aReplyLightsTheDotUntilItsPageIsSeenAcrossRestartsAndANewerOneLightsItAgain() {
        val seed = app.launch(signedIn = true, vipDays = 30)!!
        val phone = phone(seed.email)
        val wish = runBlocking {
            app.server.answer(phone.sendTitleReport("m1", "wrong", "").id, "resolved", "已更正")
            // An answer that leaves the wish open still carries a reply, so it lights the wishes
            // dot too.
            phone.sendWish("不存在的片", "").id.also { app.server.answer(it, "open", "在找了") }
        }
        app.launch()
        app.toAccount()
        node("mine-reports-dot").assertExists()
        node("mine-wishes-dot").assertExists()
        click("mine-reports")
        shown("回复：已更正")
        app.press(KEYCODE_BACK)
        // Seeing the reports page clears only its own dot; the wishes dot stays.
        node("mine-reports-dot").assertDoesNotExist()
        node("mine-wishes-dot").assertExists()
        click("mine-wishes")
        shown("回复：在找了")
        app.press(KEYCODE_BACK)
        node("mine-wishes-dot").assertDoesNotExist()

        // After a relaunch both dots stay off, so what was seen outlives a restart.
        app.launch()
        app.toAccount()
        node("mine-reports-dot").assertDoesNotExist()
        node("mine-wishes-dot").assertDoesNotExist()

        Thread.sleep(1_100) // reply times are in seconds
        app.server.answer(wish, "missing", "没找到")
        app.launch()
        app.toAccount()
        // Only a reply newer than the one already seen relights a dot, and only the wishes dot has
        // one.
        node("mine-wishes-dot").assertExists()
        node("mine-reports-dot").assertDoesNotExist()
    }
}
