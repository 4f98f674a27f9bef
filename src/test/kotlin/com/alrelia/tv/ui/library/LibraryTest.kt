package com.alrelia.tv.ui.library

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.alrelia.tv.AppRule
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val app = AppRule()

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    private fun text(t: String) = app.compose.onNodeWithText(t)
    private fun click(tag: String) { node(tag).performClick(); app.settle() }
    private fun has(tag: String) = app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /** The grid tile of [id] holds focus (the tag sits on the tile's column, focus on its poster). */
    private fun tileFocused(id: String) = app.compose.onAllNodes(isFocused() and hasAnyAncestor(hasTestTag("grid-$id")))
        .fetchSemanticsNodes().isNotEmpty()

    /** Walks the bar right to 片库 and down into the filters (focus starts on the home hero: Up first). */
    private fun openLibrary() {
        app.awaitFocus()
        app.press(KEYCODE_DPAD_UP)
        repeat(8) { if (app.compose.onAllNodes(isFocused() and hasTestTag("tab-Library")).fetchSemanticsNodes().isEmpty()) app.press(KEYCODE_DPAD_RIGHT) }
        app.settle(1000)
        app.press(KEYCODE_DPAD_DOWN)
        node("chip-kind-all").assertIsFocused()
    }

    /** Down from the filters until a grid tile has focus. */
    private fun intoGrid() {
        repeat(6) { if (!has("filter-summary")) app.press(KEYCODE_DPAD_DOWN) }
    }

    private fun hasText(t: String) = app.compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    /** Approves the code the sign-in page shows, as the phone would, and waits for the app's poll. */
    private fun signIn() {
        val code = node("signin-code").fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        URL("${app.server.apiUrl}/approve/tv/$code").readBytes()
        repeat(8) { app.settle(1000) }
    }

    private fun pos(id: String) = node("grid-$id").fetchSemanticsNode().boundsInRoot.topLeft

    @Test fun scrollingDownLoadsPagesUntilTheTotal() {
        app.server.copyTitle("m1", 24) // 35 titles: a page of 20, then 15
        app.launch()
        openLibrary()
        text("共 35 部").assertExists()
        intoGrid()
        assertTrue(tileFocused("t4"))
        // Row 2 asks for the second page; rows 3 to 5 come from it, the last title last.
        repeat(5) { app.press(KEYCODE_DPAD_DOWN) }
        repeat(4) { app.press(KEYCODE_DPAD_RIGHT) }
        assertTrue(tileFocused("m3"))
    }

    @Test fun filterRowsReloadTheGridAndClearFiltersResetsThem() {
        app.launch()
        openLibrary()
        text("共 11 部").assertExists()
        val first = pos("t4")
        click("chip-kind-movie"); text("共 4 部").assertExists()
        click("chip-quality-4k"); text("共 2 部").assertExists()
        click("chip-region-US"); text("共 1 部").assertExists(); node("grid-m4").assertExists()
        click("chip-genre-drama")
        text("没有符合条件的片").assertExists()
        click("clear-filters")
        text("共 11 部").assertExists()
        for (row in listOf("kind", "genre", "region", "year", "quality")) node("chip-$row-all").assertIsSelected()
        click("chip-year-1990s"); text("共 1 部").assertExists(); node("grid-m3").assertExists()
        click("chip-year-all")
        click("chip-sort-rating")
        node("chip-sort-rating").assertIsSelected()
        assertEquals(first, pos("t1")) // the best rated comes first
    }

    @Test fun searchViewAllShowsTheQueryUntilCleared() {
        app.server.copyTitle("m1", 24) // 25 titles match 星海, past the search's view-all bound
        app.launch()
        click("tab-Search")
        click("key-ime")
        node("search-ime").performTextInput("星海")
        node("search-ime").performImeAction()
        app.settle(1000)
        click("search-view-all")
        node("tab-Library").assertIsSelected()
        text("“星海”的结果").assertExists()
        text("共 25 部").assertExists()
        click("query-clear")
        assertFalse(has("query-clear"))
        text("共 35 部").assertExists()
    }

    @Test fun theGridCollapsesTheFiltersAndUpExpandsThem() {
        app.launch()
        openLibrary()
        click("chip-kind-tv")
        intoGrid()
        text("剧集 · 最近上新").assertExists()
        assertFalse(has("chip-kind-tv"))
        app.press(KEYCODE_DPAD_UP)
        assertFalse(has("filter-summary"))
        node("chip-kind-tv").assertIsFocused()
    }

    @Test fun aFailedPageOffersRetryAndA401WaitsForSignIn() {
        app.server.copyTitle("m1", 30) // 41 titles: pages of 20, 20 and 1
        val me = app.launch(signedIn = true)!!
        openLibrary()
        intoGrid()
        app.server.failNext("/api/v1/media")
        repeat(2) { app.press(KEYCODE_DPAD_DOWN) } // row 2 asks for page 2
        text("服务器开小差了，请稍后再试").assertExists()
        text("重试").performClick(); app.settle()
        assertFalse(hasText("服务器开小差了，请稍后再试"))
        // The account is signed out elsewhere: page 3 answers 401 and sign-in opens.
        app.server.endSessions(me.userId)
        repeat(3) { app.press(KEYCODE_DPAD_DOWN) } // row 5 asks for page 3
        node("signin-code").assertExists()
        app.press(KEYCODE_BACK)
        node("library-sign-in").assertExists()
        click("library-sign-in")
        signIn()
        assertFalse(has("library-sign-in"))
        app.press(KEYCODE_DPAD_DOWN)
        assertTrue(tileFocused("m3")) // the 41st title, from page 3
    }

    @Test fun enterOnATileOpensTheTitle() {
        app.launch()
        openLibrary()
        intoGrid()
        app.press(KEYCODE_DPAD_CENTER)
        assertFalse(has("grid-t4"))
        app.press(KEYCODE_BACK)
        assertTrue(tileFocused("t4"))
    }
}
