/*
 * The 我的 tab and its pages, from MainActivity against the stand-in server: sign-in by QR, the
 * session restored at start or ended by the server, the account tab and sign-out, binding the 115
 * drive, the default folder, and the manual update check. Approvals open the URLs the stand-in
 * put in the QR codes shown, as a phone would.
 */
package com.alrelia.tv.ui.account

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.alrelia.tv.AppRule
import com.alrelia.tv.core.api.AlreliaApi
import com.alrelia.tv.core.api.ApiClient
import com.alrelia.tv.core.api.TokenStore
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test launches the app through AppRule against the StubServer. Helpers find nodes by tag in
 * the unmerged tree, click through the OnClick semantics action followed by settle, and wait up to
 * AppRule.WAIT_MS for text or tags to appear.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppRule()

    /**
     * useUnmergedTree reaches tags on children that are merged into a clickable parent.
     */
    private fun node(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true)
    /**
     * Joins the node's Text semantics into one string; fetchSemanticsNode fails if the tag matches
     * no node or more than one.
     */
    private fun text(tag: String) = node(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    /**
     * Clicks through the semantics action instead of a key press, so focus need not be on the
     * node; settle then lets the result show.
     */
    private fun click(tag: String) { app.compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick); app.settle() }
    private fun clickText(text: String) { app.compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick); app.settle() }

    /** Waits for [text] to show. */
    private fun shown(text: String) = app.compose.waitUntil(AppRule.WAIT_MS) {
        // waitUntil fails the test if the text has not shown by AppRule.WAIT_MS.
        app.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the element tagged [tag] to show. */
    private fun tagShown(tag: String) = app.compose.waitUntil(AppRule.WAIT_MS) {
        app.compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }



    /** Opens [url] once the QR code tagged [tag] shows, as a phone that scanned it would. */
    private fun approve(tag: String, url: String) {
        // Waiting for the QR first makes sure the login has started before its URL is opened.
        tagShown(tag)
        URL(url).readText()
    }

    /** Binds the drive from the 115 page (the account must be VIP). */
    private fun bindDrive() {
        clickText("扫码绑定 115")
        // driveQrUrl is read only after the bind click, and app.pass(2) then gives the app time to
        // notice the approval.
        approve("netdisk-qr", app.server.driveQrUrl!!)
        app.pass(2)
        shown("115 账号已绑定")
    }

    @Test fun signInByQrRenewsAnExpiredCodeAndShowsTheAccount() {
        app.launch()
        app.toAccount()
        // Down then Center on the account tab opens sign-in.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val first = text("signin-code")
        // The server expires the code and time passes, so the app fetches a new one, which shows
        // as a change in the displayed code.
        app.server.expireTvLogins()
        app.pass(5)
        app.compose.waitUntil(AppRule.WAIT_MS) { text("signin-code") != first }
        // Approves the current code with an email, through the server's approve URL.
        approve("signin-qr", "${app.server.apiUrl}/approve/tv/${text("signin-code")}?email=tv@stand-in.test")
        app.pass(5)
        // The account shows with its email masked, and the QR is gone.
        shown("t***@stand-in.test")
        node("signin-qr").assertDoesNotExist()
        assertNotNull(runBlocking { app.tokens.get() })
    }

    @Test fun aSessionTheServerEndedShowsTheNoticeAndFallsBackToSignIn() {
        val seed = app.server.newAccount()
        runBlocking { app.tokens.set(seed.refreshToken) }
        // The sessions are revoked before launch, so the app's first reload finds its token
        // refused and shows the notice on the sign-in page.
        app.server.revokeSessions(seed.userId)
        app.launch()
        shown("这台电视已被移出账号，请重新登录")
        node("signin-notice").assertExists()
        tagShown("signin-qr")
    }

    @Test fun aLaterStartRestoresTheSessionAndTheTabShowsTheAccountUntilSignOut() {
        val seed = app.server.newAccount("reader@stand-in.test")
        // A second session of the same account (the phone) leaves a report and a wish that get answers.
        val phone = AlreliaApi(ApiClient(app.server.apiUrl, object : TokenStore {
            // A second newAccount call with the same email gives another session of that account.
            var token: String? = app.server.newAccount("reader@stand-in.test").refreshToken
            override suspend fun get() = token
            override suspend fun set(value: String?) { token = value }
        }))
        runBlocking {
            // The server answers the phone's report and wish, and the TV marks them with the dots
            // checked below.
            app.server.answer(phone.sendTitleReport("m1", "wrong", "").id, "resolved", "已更正")
            app.server.answer(phone.sendWish("不存在的片", "").id, "open", "在找了")
            app.tokens.set(seed.refreshToken)
        }
        app.launch()
        app.toAccount()
        // Masked email, the sponsorship and binding lines for an account with neither VIP nor a
        // drive, and the two help contacts.
        for (t in listOf("rea***@stand-in.test", "赞助后可以转存", "尚未赞助", "未绑定", "help@stand-in.test", "@standin_help")) shown(t)
        node("mine-reports-dot").assertExists()
        node("mine-wishes-dot").assertExists()
        click("mine-signout")
        shown("扫码登录")
        // After sign-out the records entry is gone and the stored token is cleared.
        node("mine-records").assertDoesNotExist()
        assertNull(runBlocking { app.tokens.get() })
    }

    @Test fun bindTheDriveOnlyWithVipUnbindItAndNoticeAnExpiredLogin() {
        val seed = app.launch(signedIn = true)!!
        app.toAccount()
        click("mine-netdisk")
        clickText("扫码绑定 115")
        // Without VIP, the bind button shows the sponsor message instead of a QR.
        shown("赞助后可绑定 115 并转存资源")
        node("netdisk-qr").assertDoesNotExist()

        app.server.setVip(seed.userId)
        // Relaunching after setVip makes the app load the account again, now with VIP.
        app.launch()
        app.toAccount()
        click("mine-netdisk")
        bindDrive()
        shown("115 替身用户 1")
        // Back on the account tab, the entry names the bound drive user.
        app.press(KEYCODE_BACK)
        shown("已绑定 · 115 替身用户 1")

        // With the drive logins expired, the 115 page shows the notice, and unbinding brings the
        // bind button back.
        app.server.expireDriveLogins()
        app.launch()
        app.toAccount()
        click("mine-netdisk")
        shown("115 登录已过期，请解除绑定后重新扫码")
        clickText("解除绑定")
        shown("已解除 115 绑定")
        shown("扫码绑定 115")
    }

    @Test fun defaultFolderBrowsesInAndOutSavesAndClears() {
        // vipDays gives the account VIP, which binding requires.
        app.launch(signedIn = true, vipDays = 30)
        app.toAccount()
        click("mine-netdisk")
        bindDrive()
        app.press(KEYCODE_BACK)
        click("mine-default-folder")
        shown("选择默认转存目录：根目录")
        // Entering 电影 extends the breadcrumb, the folder has no subfolders, and folder-up returns
        // to the root.
        clickText("▸ 电影")
        shown("选择默认转存目录：根目录 / 电影")
        shown("此目录下没有子目录")
        click("folder-up")
        shown("▸ 剧集")
        clickText("▸ 剧集")
        click("default-set")
        shown("根目录 / 剧集")
        // The transfer page offers it as the target.
        for (tag in listOf("tab-Search", "hot-m1", "detail-primary", "sheet-res-m1-dv")) { tagShown(tag); click(tag) }
        shown("根目录 / 剧集")
        // Two Backs leave the transfer page and the detail page before returning to the account
        // tab.
        app.press(KEYCODE_BACK, KEYCODE_BACK)
        click("tab-Account")
        click("mine-default-folder")
        shown("当前：根目录 / 剧集")
        // Clearing shows the LAST_USED text, and the set button is no longer shown.
        click("default-clear")
        shown(LAST_USED)
        node("default-set").assertDoesNotExist()
    }

    @Test fun withNoNewerReleaseNothingShowsAndAboutSaysTheAppIsCurrent() {
        app.launch()
        app.toAccount()
        // With no newer release, neither the update dialog nor the gate shows at start, and the
        // about result appears only after its click.
        node("update-dialog").assertDoesNotExist()
        node("update-gate").assertDoesNotExist()
        node("mine-about-result").assertDoesNotExist()
        click("mine-about")
        shown("已是最新版本")
        node("mine-about-result").assertTextEquals("已是最新版本")
    }
}
