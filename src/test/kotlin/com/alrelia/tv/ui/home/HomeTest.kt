/*
 * The home tabs through the whole app against the stand-in. Recommend's hero is the three most
 * popular titles with a backdrop: 星海远航 (m1, two versions), 深空信号 (t2), 山河旧事 (t1).
 */
package com.alrelia.tv.ui.home

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import com.alrelia.tv.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val app = AppRule()

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)

    /** The hero's title: the one text with [title] that is not a clickable poster. */
    private fun hero(title: String) = app.compose.onNode(hasText(title) and !hasClickAction()).assertExists()

    /** The test tag of the focused node. */
    private fun focusedTag(): String =
        app.compose.onNode(isFocused()).fetchSemanticsNode().config[SemanticsProperties.TestTag]

    /** Starts the app and waits until the home hero holds focus (the first answer may be slow). */
    private fun launch(signedIn: Boolean = false) {
        app.launch(signedIn)
        app.awaitFocus()
    }

    /** The home content is gone: a page covers the tab. */
    private fun pageOpened() = node("hero-transfer").assertDoesNotExist()

    @Test fun heroPagesAndRotatesShelvesPreviewAndOpenDetail() {
        launch()
        node("hero-transfer").assertIsFocused()
        hero("星海远航")
        // Left on the first slide wraps to the last; Right on the last wraps to the first.
        app.press(KEYCODE_DPAD_LEFT)
        hero("山河旧事")
        node("hero-transfer").assertIsFocused()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        node("hero-detail").assertIsFocused()
        hero("星海远航")
        // With animations on, the focused hero moves on by itself every six seconds.
        app.settle(6_000)
        hero("深空信号")
        // Down into the shelves: the focused poster's preview replaces the hero.
        app.press(KEYCODE_DPAD_DOWN)
        val poster = focusedTag()
        assertTrue(poster, poster.startsWith("poster-hot-"))
        node("preview").assertExists()
        app.press(KEYCODE_DPAD_RIGHT)
        app.compose.onNodeWithText("3 / ", substring = true).assertExists()
        // Down scrolls to the next shelf; Enter opens the focused title.
        app.press(KEYCODE_DPAD_DOWN)
        val opened = focusedTag()
        assertTrue(opened, opened.startsWith("poster-new-"))
        app.press(KEYCODE_DPAD_CENTER)
        app.compose.waitUntil(AppRule.WAIT_MS) { app.compose.onAllNodesWithTag("detail-title").fetchSemanticsNodes().isNotEmpty() }
        pageOpened()
        // Back returns to the shelf that was left.
        app.press(KEYCODE_BACK)
        assertEquals(opened, focusedTag())
    }

    @Test fun heroWatchAddsAndRemoves() {
        launch(signedIn = true)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        node("hero-watch").assertIsFocused()
        app.compose.onNode(hasText("✓ 已想看")).assertExists()
        app.press(KEYCODE_DPAD_CENTER)
        app.compose.onNode(hasText("✓ 已想看")).assertDoesNotExist()
    }

    @Test fun heroWatchSignedOutOpensSignIn() {
        launch()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        node("signin-code").assertExists()
    }

    @Test fun heroTransferListsVersionsAndOpensTheTransfer() {
        launch()
        app.press(KEYCODE_DPAD_CENTER)
        node("sheet-res-m1-dv").assertExists()
        node("sheet-res-m1-disc").assertExists()
        // Back closes the sheet; the hero stays.
        app.press(KEYCODE_BACK)
        node("sheet-res-m1-dv").assertDoesNotExist()
        hero("星海远航")
        node("hero-transfer").performClick()
        app.settle()
        val chosen = focusedTag()
        assertTrue(chosen, chosen.startsWith("sheet-res-m1-"))
        app.press(KEYCODE_DPAD_CENTER)
        node(chosen).assertDoesNotExist()
        pageOpened()
    }

    @Test fun eachTabShowsItsOwnKindAndKeepsItsState() {
        launch()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        hero("深空信号")
        // Up to the bar, then along it: each tab loads its own kind.
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        node("tab-Movie").assertIsSelected()
        hero("星海远航")
        node("poster-hot-m2").assertExists()
        node("poster-hot-t2").assertDoesNotExist()
        app.press(KEYCODE_DPAD_RIGHT)
        hero("深空信号")
        node("poster-hot-t1").assertExists()
        node("poster-hot-m1").assertDoesNotExist()
        app.press(KEYCODE_DPAD_RIGHT)
        hero("云端王国")
        node("poster-hot-t2").assertDoesNotExist()
        // Back on Recommend, its hero is still on the slide it was left on.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        node("tab-Recommend").assertIsSelected()
        hero("深空信号")
    }

    @Test fun aShelfsMoreOpensTheLibraryWithItsFilters() {
        launch()
        // The fourth shelf is 科幻: genre scifi, by rating.
        repeat(4) { app.press(KEYCODE_DPAD_DOWN) }
        repeat(12) { if (focusedTag() != "more-scifi") app.press(KEYCODE_DPAD_RIGHT) }
        app.press(KEYCODE_DPAD_CENTER)
        node("tab-Library").assertIsSelected()
        node("chip-genre-scifi").assertIsSelected()
        node("chip-sort-rating").assertIsSelected()
    }

    @Test fun aFailedLoadRetriesAndTheCacheServesTheHotListWithoutARequest() {
        app.server.failNext("/api/v1/home")
        launch()
        app.compose.onNodeWithText("重试").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        hero("星海远航")
        // Search's hot list comes from the cached Recommend page: a request now would fail.
        app.server.failNext("/api/v1/home")
        node("tab-Search").performClick()
        app.settle()
        node("hot-m1").assertExists()
    }
}
