/*
 * Drives a version's files sheet on the running app through each state the sheet can show: a
 * sign-in offer, a sponsorship offer, the listing with its groups, grid and episode tree, a gone
 * version and an exhausted view quota. openFiles opens a title through the search page, runs an
 * optional step against the test server, then walks focus to the version card's files button and
 * opens it. backAndFront sends the activity to the background and back, which reloads the session.
 */
package com.alrelia.tv.ui.detail

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.alrelia.tv.AppRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The version files sheet, each job from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VersionFilesTest {
    @get:Rule val app = AppRule()

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    private fun shown(tag: String) = app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * shown comes first because fetchSemanticsNode fails when no node has the tag.
     */
    private fun focused(tag: String) =
        shown(tag) && node(tag).fetchSemanticsNode().config.getOrElse(SemanticsProperties.Focused) { false }

    /** Opens the title's detail, runs [meanwhile], walks down to [resource]'s card and opens its files. */
    private fun openFiles(initials: String, id: String, resource: String, meanwhile: () -> Unit = {}) {
        openTitle(app, initials, id)
        // Runs once the detail page has loaded but before the sheet opens, so server changes made
        // here reach only the sheet.
        meanwhile()
        // Down is pressed only while the card lacks focus, at most eight times; the Right that
        // follows must then land on the card's files button.
        repeat(8) { if (!focused("version-$resource")) app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_RIGHT)
        node("files-$resource").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
    }

    /** The app goes to the background and comes back, which reloads the session. */
    private fun backAndFront() {
        // Dropping to STARTED pauses the activity and RESUMED resumes it, which triggers the
        // reload.
        app.scenario.moveToState(Lifecycle.State.STARTED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle()
    }

    @Test fun signedOutTheSheetOffersSignIn() {
        app.launch()
        openFiles("xhyh", "m1", "res-m1-dv")
        node("contents-signin").assertIsFocused()
        app.compose.onNodeWithText("登录并赞助后可以查看目录和文件").assertExists()
        // Center on the offer leaves both the sheet and the detail page for sign-in.
        app.press(KEYCODE_DPAD_CENTER)
        assertTrue(!shown("contents-signin") && !shown("detail-title"))
        node("signin-code").assertExists()
    }

    @Test fun withoutVipTheSheetOffersSponsorship() {
        app.launch(signedIn = true)
        openFiles("xhyh", "m1", "res-m1-dv")
        node("contents-sponsor").assertIsFocused()
        app.compose.onNodeWithText("赞助后可以查看目录和文件").assertExists()
        // Signed in without VIP, Center leads to the page with the code input.
        app.press(KEYCODE_DPAD_CENTER)
        assertTrue(!shown("contents-sponsor") && !shown("detail-title"))
        node("code-input").assertExists()
    }

    @Test fun aVipSeesGroupsGridAndTreeAndTransfersFromTheSheet() {
        app.launch(signedIn = true, vipDays = 30)
        openFiles("xzys", "t3", "res-t3-1080")
        // For a VIP the transfer button holds focus when the sheet opens.
        node("contents-transfer").assertIsFocused()
        // The first group is season 1, holding 11 of its 12 episodes.
        node("contents-group-0").assertTextContains("第 1 季").assertTextContains("11/12")
        node("contents-headline").assertTextEquals("11/12 集 · 缺第 7 集")
        node("contents-cell-12").assertExists()
        node("contents-pattern").assertTextContains("Machi.no.Isha.S01E", substring = true)
        node("contents-missing-7").assertTextContains("缺第 7 集")
        node("contents-views").assertTextEquals("24 小时内已查看 1/20 个版本的目录")
        // ↓ enters the tree, ← goes to the open group, → back to the row last focused.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        node("contents-ep-2").assertIsFocused().assertTextContains("第 2 集")
        app.press(KEYCODE_DPAD_LEFT)
        node("contents-group-0").assertIsFocused()
        // Right returns to the episode row last focused rather than the top of the tree.
        app.press(KEYCODE_DPAD_RIGHT)
        node("contents-ep-2").assertIsFocused()
        node("contents-transfer").performClick()
        app.settle()
        assertTrue(!shown("contents-transfer") && !shown("detail-title"))
        app.compose.onNodeWithText("1080P HDTV").assertExists()
    }

    @Test fun aVersionGoneSinceThePageOpenedSaysSo() {
        app.launch(signedIn = true, vipDays = 30)
        // Withdrawn after the detail page loaded, so the card is still there when the sheet asks
        // for its listing.
        openFiles("xhyh", "m1", "res-m1-dv") { app.server.withdraw("m1") }
        app.compose.onNodeWithText("目录已不存在，可以用「反馈」告诉我们").assertExists()
    }

    @Test fun pastTheQuotaTheLimitShowsAndLosingVipDropsKeptContents() {
        val me = app.launch(signedIn = true, vipDays = 30)!!
        // A limit of zero makes the very first listing request hit the quota.
        app.server.contentsLimit = 0
        openFiles("xhyh", "m1", "res-m1-dv")
        app.compose.onNodeWithText("查看目录的次数用完了").assertExists()
        node("contents-limit").assertIsFocused()
        app.press(KEYCODE_BACK)
        app.server.contentsLimit = 20
        // Back from the limit panel gives focus back to the files button, and raising the limit
        // lets the same version open.
        node("files-res-m1-dv").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        node("contents-views").assertTextEquals("24 小时内已查看 1/20 个版本的目录")
        app.press(KEYCODE_BACK)
        // A 403 vip_required shows the sponsor panel as the gate does.
        app.server.setVip(me.userId, 0)
        app.press(KEYCODE_DPAD_DOWN)
        node("files-res-m1-disc").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        node("contents-sponsor").assertIsFocused()
        app.press(KEYCODE_BACK)
        // The lost sponsorship drops what was kept: back as VIP, the listing is read again.
        backAndFront()
        app.server.setVip(me.userId, 30)
        app.server.contentsLimit = 5
        backAndFront()
        app.press(KEYCODE_DPAD_UP)
        node("files-res-m1-dv").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        // The new limit in the text shows the listing was requested again rather than served from
        // what was kept.
        node("contents-views").assertTextEquals("24 小时内已查看 1/5 个版本的目录")
    }
}
