/*
 * Drives the detail and person pages through key presses and clicks on the running app, against a
 * test server the tests can change mid-run. Helpers find nodes by test tag, read their focus from
 * semantics and press keys until a tag gains focus. searchFor and openTitle, also used by
 * VersionFilesTest, reach a title through the search keyboard, so every test starts from a search
 * before its detail page opens.
 */
package com.alrelia.tv.ui.detail

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alrelia.tv.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The detail page and the person page, each job from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    @get:Rule val app = AppRule()

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    private fun shown(tag: String) = app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * shown is checked first because fetchSemanticsNode fails when no node carries the tag; a node
     * without the Focused property counts as unfocused.
     */
    private fun focused(tag: String) = shown(tag) && node(tag).fetchSemanticsNode().config.getOrElse(SemanticsProperties.Focused) { false }

    /** Presses [key] until [tag] is focused (at most [max] times). */
    private fun pressUntilFocused(key: Int, tag: String, max: Int = 8) {
        // Focus is checked before each press, so an already focused tag takes no press at all.
        repeat(max) {
            if (focused(tag)) return
            app.press(key)
        }
        // After max presses this last check fails with the tag's name rather than letting the test
        // go on from the wrong node.
        node(tag).assertIsFocused()
    }

    @Test fun opensATitleWithItsOverviewAndVersions() {
        // Signed out by default, which is enough to read the page.
        app.launch()
        openTitle(app, "zhdxt", "m3")
        node("detail-title").assertTextEquals("最后的夏天")
        app.compose.onNodeWithText("★ 8.7").assertExists()
        for (tag in listOf("REMUX", "1080P")) {
            // Each quality badge must sit under the detail-quality row, not merely appear
            // somewhere on the page.
            app.compose.onNode(hasText(tag) and hasParent(hasTestTag("detail-quality"))).assertExists()
        }
        node("version-res-m3-remux").assertTextContains("1080P", substring = true)
        node("files-res-m3-remux").assertExists()
        // The primary button holds focus as soon as the page opens.
        node("detail-primary").assertIsFocused()
        // The overview opens in full over the page (a click: the host's text never overflows),
        // and Back closes it.
        node("detail-overview").assertTextContains("两个少年", substring = true).performClick()
        app.settle()
        node("overview-close").assertIsFocused()
        node("overview-text").assertTextContains("两个少年", substring = true)
        app.press(KEYCODE_BACK)
        // Back closed only the full overview; the detail page underneath stays.
        assertTrue(!shown("overview-full"))
        node("detail-title").assertExists()
    }

    @Test fun seasonsAndFilterChipsNarrowTheVersions() {
        // Published before launch; season 2 then counts two versions.
        app.server.publish("res-t1-4k")
        // VIP days are needed because this test later opens a version's files sheet.
        app.launch(signedIn = true, vipDays = 30)
        openTitle(app, "shjs", "t1")
        // The latest season with versions is chosen first.
        pressUntilFocused(KEYCODE_DPAD_DOWN, "season-2")
        node("season-2").assertIsSelected()
        node("versions-count").assertTextEquals("2 个版本")
        // Left moves to season 1 and Center chooses it, which narrows the count to one version.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        node("season-1").assertIsSelected()
        node("versions-count").assertTextEquals("1 个版本")
        // The files open on the chosen season's group.
        app.press(KEYCODE_DPAD_DOWN)
        node("version-res-t1-1080").assertIsFocused()
        // Right to the card's files button, Center opens the sheet, then Down and Left reach the
        // group list, whose first group is the chosen season's.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT)
        node("contents-group-0").assertIsFocused().assertTextContains("第 1 季")
        // The first Back closes the sheet and the second the detail page, so the next search
        // starts from the tabs.
        app.press(KEYCODE_BACK, KEYCODE_BACK)
        openTitle(app, "xhyh", "m1")
        node("versions-count").assertTextEquals("2 个版本")
        // A chip filters as focus reaches it.
        pressUntilFocused(KEYCODE_DPAD_DOWN, "filter-type-all")
        // Focus alone selects the disc chip, with no Center, and the count then shows the filtered
        // number over the total.
        app.press(KEYCODE_DPAD_RIGHT)
        node("filter-type-disc").assertIsFocused().assertIsSelected()
        node("versions-count").assertTextEquals("1 / 2 个版本")
        app.press(KEYCODE_DPAD_DOWN)
        node("version-res-m1-disc").assertIsFocused()
        assertTrue(!shown("version-res-m1-dv"))
    }

    @Test fun similarTitlesOpenAndMoreLeadsToTheLibrary() {
        app.launch()
        openTitle(app, "shjs", "t1")
        pressUntilFocused(KEYCODE_DPAD_DOWN, "similar-m3")
        app.press(KEYCODE_DPAD_CENTER)
        node("detail-title").assertTextEquals("最后的夏天")
        app.press(KEYCODE_BACK)
        // Focus comes back to the card once the page below shows again.
        app.compose.waitUntil(AppRule.WAIT_MS) { focused("similar-m3") }
        pressUntilFocused(KEYCODE_DPAD_RIGHT, "similar-more")
        app.press(KEYCODE_DPAD_CENTER)
        // The more card leaves the detail page for the Library tab with the title's genre and a
        // rating sort chosen.
        assertTrue(!shown("detail-title"))
        node("tab-Library").assertIsSelected()
        node("chip-genre-drama").assertIsSelected()
        node("chip-sort-rating").assertIsSelected()
    }

    @Test fun aCreditOpensThePersonAndAWorkOpensItsDetail() {
        app.launch()
        openTitle(app, "xhyh", "m1")
        app.press(KEYCODE_DPAD_DOWN)
        // The first Down from the buttons lands on the first credit.
        node("credit-101").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        node("person-name").assertTextEquals("林远舟")
        node("person-headline").assertTextEquals("演员 · 片库中 2 部")
        app.compose.onNodeWithText("2020 · 饰 陆家长子").assertExists()
        // The person's first work holds focus; Right then Center opens the next one.
        node("work-m1").assertIsFocused()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        node("detail-title").assertTextEquals("山河旧事")
    }

    @Test fun watchlistTogglesAndSignedOutGoesToSignIn() {
        app.launch(signedIn = true)
        openTitle(app, "wcma", "m2")
        // One Right from the primary button reaches the watchlist button.
        app.press(KEYCODE_DPAD_RIGHT)
        node("detail-watch").assertIsFocused().assertTextEquals("想看")
        app.press(KEYCODE_DPAD_CENTER)
        node("detail-watch").assertTextEquals("✓ 已想看")
        // The store keeps it: the page opened again still shows it.
        app.press(KEYCODE_BACK)
        // A fresh page reads the watchlist state again, so the label shows it was kept.
        openTitle(app, "wcma", "m2")
        node("detail-watch").assertTextEquals("✓ 已想看").performClick()
        app.settle()
        node("detail-watch").assertTextEquals("想看")
    }

    @Test fun watchingSignedOutOpensSignIn() {
        app.launch()
        openTitle(app, "wcma", "m2")
        // The same watchlist button signed out leaves the detail page for sign-in.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertTrue(!shown("detail-title"))
        node("signin-code").assertExists()
    }

    @Test fun aReportIsSentAndAnOpenReportShowsAsSuch() {
        app.launch(signedIn = true)
        openTitle(app, "wcma", "m2")
        // Two Rights pass the watchlist button to the report button.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        node("detail-report").assertIsFocused().assertTextEquals("反馈")
        app.press(KEYCODE_DPAD_CENTER)
        node("title-reason-wrong").assertIsFocused()
        // Center picks the first reason, which brings up the note field.
        app.press(KEYCODE_DPAD_CENTER)
        node("title-report-note").performTextInput("字幕不同步")
        node("title-report-submit").performClick()
        app.settle()
        assertTrue(!shown("title-report-submit"))
        app.compose.onNodeWithText("已收到反馈，谢谢").assertExists()
        node("detail-report").assertTextEquals("已反馈")
        app.press(KEYCODE_BACK)
        openTitle(app, "wcma", "m2")
        // A title already reported keeps that label, and clicking it no longer offers the form.
        node("detail-report").assertTextEquals("已反馈").performClick()
        app.settle()
        assertTrue(!shown("title-report-submit"))
    }

    @Test fun aVersionCardStartsItsTransfer() {
        app.launch(signedIn = true)
        openTitle(app, "xhyh", "m1")
        pressUntilFocused(KEYCODE_DPAD_DOWN, "version-res-m1-dv")
        app.press(KEYCODE_DPAD_CENTER)
        assertTrue(!shown("detail-title"))
        // The transfer page names the chosen version's quality, source and HDR.
        app.compose.onNodeWithText("4K WEB-DL · 杜比视界").assertExists()
        app.press(KEYCODE_BACK)
        // Back from the transfer page gives focus back to the card it came from.
        node("version-res-m1-dv").assertIsFocused()
    }

    @Test fun anUnknownTitleShowsTheErrorWithRetryAndBackCloses() {
        app.launch()
        searchFor(app, "wcma", "m2")
        // Withdrawn after the search lists m2, so the click reaches a title the server no longer
        // has.
        app.server.withdraw("m2")
        node("title-m2").performClick()
        app.settle()
        app.compose.onNodeWithText("影片不存在").assertExists()
        // With m2 restored, Center on the focused retry loads the page.
        app.server.withdraw("m2", gone = false)
        app.press(KEYCODE_DPAD_CENTER)
        node("detail-title").assertTextEquals("雾城谜案")
        app.press(KEYCODE_BACK)
        assertTrue(!shown("detail-title"))
        node("title-m2").assertExists()
    }
}

/** Types [initials] on the search page's keyboard until the title [id] is listed. */
internal fun searchFor(app: AppRule, initials: String, id: String) {
    app.compose.onNodeWithTag("tab-Search").performClick()
    app.settle()
    // The keyboard is cleared first so letters typed earlier don't join the query.
    app.compose.onNodeWithTag("key-clear").performClick()
    // Each initial clicks the key tagged with its upper-case letter.
    initials.forEach { app.compose.onNodeWithTag("key-${it.uppercaseChar()}").performClick() }
    app.compose.waitUntil(AppRule.WAIT_MS) { app.compose.onAllNodesWithTag("title-$id").fetchSemanticsNodes().isNotEmpty() }
}

/** Opens the detail of [id] through the search page. */
internal fun openTitle(app: AppRule, initials: String, id: String) {
    searchFor(app, initials, id)
    app.compose.onNodeWithTag("title-$id").performClick()
    // The detail page loads from the server, so the test waits for its title before settling.
    app.compose.waitUntil(AppRule.WAIT_MS) { app.compose.onAllNodesWithTag("detail-title").fetchSemanticsNodes().isNotEmpty() }
    app.settle()
}
