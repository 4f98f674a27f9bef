/*
 * Drives the search tab through the whole app: each test launches the app, moves focus onto the
 * on-screen keyboard with D-pad presses, types by clicking key-tagged nodes and checks the results
 * by their test tags. The helpers share the rule's compose tree, and every click settles the app
 * right after, so the next lookup sees the recomposed screen. Results arrive asynchronously, so a
 * test waits for a tag before asserting on it. Some tests first change app.server (copies of a
 * title, a failing request) and then read the local store or the platform client from the app's
 * container to compare with what the screen shows.
 */
package com.alrelia.tv.ui.search

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alrelia.tv.AlreliaApp
import com.alrelia.tv.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search tab through the whole app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val app = AppRule()

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    /**
     * Settling after each click lets the work the click started, such as a search or navigation,
     * finish before the next lookup runs.
     */
    private fun click(tag: String) { node(tag).performClick(); app.settle() }
    /**
     * Each character becomes a "key-" tag, so only characters with a keyboard node can be typed;
     * tests pass upper-case letters such as "XH" to match tags like key-A.
     */
    private fun type(text: String) = text.forEach { click("key-$it") }
    /**
     * Only checks that a node with the tag exists in the tree, and fails with a timeout after
     * AppRule.WAIT_MS if none ever appears.
     */
    private fun waitFor(tag: String) = app.compose.waitUntil(AppRule.WAIT_MS) {
        app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * A getter, so the container is read from the running activity each time it is used; it works
     * only after the app has been launched.
     */
    private val store get() = (app.activity.application as AlreliaApp).container.localStore

    /** Starts the app on the search tab with focus on the keyboard's "A". */
    private fun openSearch() {
        app.launch()
        app.awaitFocus()
        // This press route depends on where awaitFocus leaves focus, and the key-A assertion after
        // it fails first if the layout changes.
        app.press(UP, LEFT, CENTER, DOWN)
        node("key-A").assertIsFocused()
    }

    @Test fun typesOnTheKeyboardDeletesAndClears() {
        openSearch()
        // X is row 3, column 5; H is row 1, column 1.
        app.press(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, CENTER, UP, UP, LEFT, LEFT, LEFT, LEFT, CENTER)
        // The two CENTER presses typed X and then H, which confirms the grid positions given
        // above.
        node("search-input").assertTextEquals("XH")
        // Initials: 星海远航 (xhyh) and 深空信号 (skxh).
        waitFor("title-m1")
        node("title-t2").assertExists()
        click("key-clear")
        // After clearing, the input shows its hint text rather than an empty string, so the
        // assertion compares with the hint.
        node("search-input").assertTextEquals("输入片名或人名首字母")
        // With the input empty, the hot list comes back.
        waitFor("hot-m1")
        // Each key restarts the pause; the search runs once typing has paused. No title has the
        // initials "line": the words search finds Iron Line.
        for (k in "LINE") { node("key-$k").performClick(); app.settle(100) }
        node("search-input").assertTextEquals("LINE")
        // settle(100) gives only a short span after each key, so the pause never ends while typing
        // and no result is shown yet; the full settle below lets it end.
        node("title-m4").assertDoesNotExist()
        app.settle()
        waitFor("title-m4")
        // Delete removes only the last character: "LINE" becomes "LIN".
        click("key-delete")
        node("search-input").assertTextEquals("LIN")
    }

    @Test fun recentSearchesRecordAnOpenedTitleAndClear() {
        openSearch()
        type("XH")
        waitFor("title-m1")
        click("title-m1")
        // Opening a title leaves the search page; BACK returns to it with the query still typed.
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        click("key-clear")
        waitFor("recent-xh")
        // "XH" was typed but the store holds "xh": the query is recorded lower-cased, and the
        // recent chip's tag uses the same form.
        assertEquals(listOf("xh"), store.recentSearches())
        click("recent-clear")
        node("recent-xh").assertDoesNotExist()
        assertEquals(emptyList<String>(), store.recentSearches())
    }

    @Test fun hotListIsTheHomeHotShelf() {
        openSearch()
        val platform = (app.activity.application as AlreliaApp).container.platform
        // Runs on the test thread with the same platform client the app uses; first throws if no
        // shelf has the key "hot".
        val hot = runBlocking { platform.home("") }.shelves.first { it.key == "hot" }.items
        waitFor("hot-${hot[0].id}")
        // Only the first two entries are checked, so the hot shelf must hold at least two items or
        // the index throws.
        node("hot-${hot[1].id}").assertExists()
    }

    @Test fun opensAPersonAndATitle() {
        openSearch()
        // 周铁山 (zts) and 猫咪侦探社 (mmzts).
        type("ZTS")
        waitFor("person-103")
        click("person-103")
        // A person page is recognised by the name it shows, not by a tag.
        app.compose.waitUntil(AppRule.WAIT_MS) { app.compose.onAllNodesWithText("周铁山").fetchSemanticsNodes().isNotEmpty() }
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        // The results stay on the search page after BACK, so the title can be opened without
        // typing again.
        click("title-a3")
        waitFor("detail-title")
        node("detail-title").assertTextEquals("猫咪侦探社")
    }

    @Test fun nothingFoundOffersWishesAndViewAllOpensTheLibrary() {
        // 20 copies of 星海远航 (xhyh): "XH" finds more available titles than VIEW_ALL_AFTER.
        app.server.copyTitle("m1", 20)
        openSearch()
        // "QQ" matches no title or person, so the wishes entry is offered.
        type("QQ")
        waitFor("search-wishes")
        click("search-wishes")
        node("search-input").assertDoesNotExist()
        // Signed out, sign-in opens above the wishes page: two pages to close.
        node("signin-code").assertExists()
        app.press(KEYCODE_BACK)
        // One BACK closes only the sign-in page; the wishes page still covers search.
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        click("key-clear")
        type("XH")
        waitFor("search-view-all")
        // 22 is m1 and t2, the two titles "XH" found earlier, plus the 20 copies: 1 + 1 + 20.
        app.compose.onNodeWithText("片库中 · 共 22 部").assertExists()
        click("search-view-all")
        node("tab-Library").assertIsSelected()
        // The library opens filtered by the same lower-cased query.
        app.compose.onNodeWithText("“xh”的结果").assertExists()
    }

    @Test fun failedSearchRetries() {
        openSearch()
        // The next search request fails, and the retry's request then succeeds, so title-m1
        // appears.
        app.server.failNext("/api/v1/search")
        type("X")
        waitFor("search-retry")
        click("search-retry")
        waitFor("title-m1")
    }
}
