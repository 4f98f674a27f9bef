/*
 * Drives the transfer page through the whole app: openTransfer walks from the search tab to the
 * hot title, its primary action and a version in the sheet, and the tests check the gates in front
 * of the page and a complete transfer. Preconditions are set directly: a token and VIP days
 * through app.server and app.tokens, and the drive bound through the app's own Netdisk client
 * before launch. waitFor settles at most 20 times and then returns without failing, so a UI that
 * never arrives shows up in the assertion that follows.
 */
package com.alrelia.tv.ui.transfer

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alrelia.tv.AppRule
import com.alrelia.tv.core.netdisk.Netdisk
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transfer page through MainActivity: detail → 转存 → version → the page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TransferPageTest {
    @get:Rule val app = AppRule()

    /**
     * Read from the container on each access, so it is the same client the app uses.
     */
    private val netdisk: Netdisk get() = app.container.netdisk
    /** Lets the app run (network, the drive's settle delay) until [done] holds or about 20 settles pass. */
    private fun waitFor(done: () -> Boolean) { repeat(20) { if (done()) return; app.settle() } }
    private fun shows(t: String) {
        waitFor { app.compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        text(t).assertExists()
    }
    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    private fun text(t: String) = app.compose.onNodeWithText(t)
    private fun click(tag: String) { waitFor { has(tag) }; node(tag).performClick(); app.settle() }
    /**
     * Looks in the unmerged tree so tags inside merged nodes are found; click waits this way, then
     * clicks through the merged tree.
     */
    private fun has(tag: String) = app.compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Binds a drive account the way the app does: QR token, the phone approves, one poll. */
    private fun bindDrive(): String = runBlocking {
        // Fetching the QR address plays the phone's approval, so the single poll that follows
        // returns the bound account; the !! throws if none came back.
        URL(netdisk.startQr()).readText()
        netdisk.pollQr().account!!.id
    }

    /** Search tab → the hot title 星海远航 → 转存 → its first version (res-m1-dv). */
    private fun openTransfer() {
        click("tab-Search")
        click("hot-m1")
        click("detail-primary")
        click("sheet-res-m1-dv")
    }

    @Test fun gatesLeadToSignInThenSponsorThenTheDrive() {
        app.launch()
        openTransfer()
        shows("转存前请先登录")
        app.press(KEYCODE_DPAD_CENTER)
        shows("用阿童木 App 扫码登录")

        val seeded = app.server.newAccount()
        // The account is signed in while the sign-in page is open; BACK returns to the transfer
        // flow, which checks again and now stops at the sponsor gate.
        runBlocking { app.tokens.set(seeded.refreshToken) }
        app.press(KEYCODE_BACK)
        shows("赞助后可以转存")
        app.press(KEYCODE_DPAD_CENTER)
        text("赞助后可以转存").assertDoesNotExist()

        // VIP is granted on the server side, so the next return past the sponsor prompt reaches
        // the drive binding step.
        app.server.setVip(seeded.userId, 30)
        app.press(KEYCODE_BACK)
        shows("绑定你的 115 账号")
        app.press(KEYCODE_DPAD_CENTER)
        waitFor { has("netdisk-qr") }
        node("netdisk-qr").assertExists()
    }

    @Test fun chosenFilesLandInTheBrowsedFolderWhichIsRememberedAsLastUsed() {
        val drive = bindDrive()
        // Asked before the start: the app's own drive calls at start would wait on this thread.
        val movies = runBlocking { netdisk.directories("0", 0).items.first { it.name == "电影" } }
        app.launch(signedIn = true, vipDays = 30)
        openTransfer()
        // Every file of the version starts selected.
        shows("已选 6 / 共 6 项")
        click("transfer-pick")
        val keep = listOf("Voyage.Across.the.Star.Sea.2024.chs.srt", "Voyage.Across.the.Star.Sea.2024.eng.srt")
        // Clicking these four names deselects them, leaving the two subtitle files in keep: 6 − 4
        // = 2.
        for (name in listOf("Voyage.Across.the.Star.Sea.2024.2160p.WEB-DL.DV.Atmos", "Voyage.Across.the.Star.Sea.2024.2160p.WEB-DL.DV.Atmos.mkv", "Extras", "Making.Of.mkv")) {
            text(name).performClick()
        }
        click("files-done")
        text("已选 2 / 共 6 项").assertExists()
        click("transfer-change")
        click("folder-${movies.id}")
        // The movies folder has no subfolders, so browsing ends there and saving targets it.
        shows("此目录下没有子目录")
        click("save-here")
        text("根目录 / 电影").assertExists()
        click("transfer-submit")
        shows("转存已提交")
        text("星海远航 · 2 个文件 → 根目录 / 电影").assertExists()
        // Sorted on both sides because the drive's listing order is not part of the check.
        assertEquals(keep.sorted(), app.server.driveNames(drive, movies.id).sorted())

        click("result-done")
        click("detail-primary")
        click("sheet-res-m1-dv")
        // Opening the same version again preselects the folder used last.
        shows("根目录 / 电影")
    }
}
