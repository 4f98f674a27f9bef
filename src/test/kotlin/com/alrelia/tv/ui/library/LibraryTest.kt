package com.alrelia.tv.ui.library

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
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
    private fun has(tag: String) = app.compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun hasText(t: String) = app.compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) { node(tag).performClick(); app.settle() }

    /** Lets the app settle until [done] holds (answers from the stand-in arrive on their own threads). */
    private fun until(done: () -> Boolean) = repeat(20) { if (!done()) app.settle() }
    private fun see(t: String) { until { hasText(t) }; app.compose.onNodeWithText(t).assertExists() }

    /** The grid tile of [id] holds focus (the tag sits on the tile's column, focus on its poster). */
    private fun tileFocused(id: String) =
        app.compose.onAllNodes(isFocused() and hasAnyAncestor(hasTestTag("grid-$id"))).fetchSemanticsNodes().isNotEmpty()
    private fun pos(id: String) = node("grid-$id").fetchSemanticsNode().boundsInRoot.topLeft
    private val anyTile = SemanticsMatcher("a grid tile") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("grid-") == true }

    /** Walks the bar right to 片库 and lets the tab settle (focus starts on the home hero: Up first). */
    private fun toLibraryTab() {
        app.awaitFocus()
        app.press(KEYCODE_DPAD_UP)
        repeat(8) { if (app.compose.onAllNodes(isFocused() and hasTestTag("tab-Library")).fetchSemanticsNodes().isEmpty()) app.press(KEYCODE_DPAD_RIGHT) }
        app.settle(1000)
    }

    /** The Library tab, its first page, then down into the filters. */
    private fun openLibrary() {
        toLibraryTab()
        until { app.compose.onAllNodes(anyTile).fetchSemanticsNodes().isNotEmpty() }
        app.press(KEYCODE_DPAD_DOWN)
        node("chip-kind-all").assertIsFocused()
    }

    /** Down from the filters until a grid tile has focus (the filters then collapse). */
    private fun intoGrid() = repeat(6) { if (!has("filter-summary")) app.press(KEYCODE_DPAD_DOWN) }

    /** Approves the code the sign-in page shows, as the phone would, and waits for the app's poll. */
    private fun signIn() {
        val code = node("signin-code").fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        URL("${app.server.apiUrl}/approve/tv/$code").readBytes()
        repeat(8) { app.settle(1000) }
    }

    @Test fun scrollingDownLoadsPagesUntilTheTotal() {
        app.server.copyTitle("m1", 24) // 35 titles: a page of 20, then 15
        app.launch()
        openLibrary()
        see("共 35 部")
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
        see("共 11 部")
        val first = pos("t4")
        click("chip-kind-movie"); see("共 4 部")
        click("chip-quality-4k"); see("共 2 部")
        click("chip-region-US"); see("共 1 部"); node("grid-m4").assertExists()
        click("chip-genre-drama"); see("没有符合条件的片")
        click("clear-filters"); see("共 11 部")
        for (row in listOf("kind", "genre", "region", "year", "quality")) node("chip-$row-all").assertIsSelected()
        click("chip-year-1990s"); see("共 1 部"); node("grid-m3").assertExists()
        click("chip-year-all"); see("共 11 部")
        click("chip-sort-rating")
        until { has("grid-t1") }
        node("chip-sort-rating").assertIsSelected()
        assertEquals(first, pos("t1")) // the best rated comes first, at the top of the grid
    }

    @Test fun searchViewAllShowsTheQueryUntilCleared() {
        app.server.copyTitle("m1", 24) // 25 titles match 星海, past the search's view-all bound
        app.launch()
        click("tab-Search")
        click("key-ime")
        node("search-ime").performTextInput("星海")
        node("search-ime").performImeAction()
        until { has("search-view-all") }
        click("search-view-all")
        see("“星海”的结果")
        see("共 25 部")
        click("query-clear")
        see("共 35 部")
        assertFalse(has("query-clear"))
    }

    @Test fun theGridCollapsesTheFiltersAndUpExpandsThem() {
        app.launch()
        openLibrary()
        click("chip-kind-tv")
        intoGrid()
        see("剧集 · 最近上新")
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
        see("服务器开小差了，请稍后再试")
        app.compose.onNodeWithText("重试").performClick()
        until { !hasText("服务器开小差了，请稍后再试") }
        // The account is signed out elsewhere: page 3 answers 401 and sign-in opens.
        app.server.endSessions(me.userId)
        repeat(3) { app.press(KEYCODE_DPAD_DOWN) } // row 5 asks for page 3
        until { has("signin-code") }
        app.press(KEYCODE_BACK)
        node("library-sign-in").assertExists()
        click("library-sign-in")
        signIn()
        until { !has("library-sign-in") }
        assertFalse(has("library-sign-in"))
        app.press(KEYCODE_DPAD_DOWN)
        repeat(4) { app.press(KEYCODE_DPAD_RIGHT) }
        assertTrue(tileFocused("m3")) // the 41st title, from page 3
    }

    @Test fun a401WithNothingLoadedShowsTheErrorAndRetryLoads() {
        val me = app.launch(signedIn = true)!!
        openLibrary()
        app.server.endSessions(me.userId)
        click("chip-kind-movie") // the reload starts from an empty list and answers 401
        until { !has("chip-kind-movie") } // the expired session opened sign-in over the tab
        app.press(KEYCODE_BACK)
        see("登录已失效，请重新登录")
        assertFalse(has("library-sign-in"))
        app.compose.onNodeWithText("重试").performClick()
        until { has("grid-m4") } // signed out now, and the catalogue is open to all
        node("grid-m4").assertExists()
    }

    @Test fun enterOnATileOpensTheTitle() {
        app.launch()
        openLibrary()
        intoGrid()
        app.press(KEYCODE_DPAD_CENTER)
        until { has("detail-title") }
        node("detail-title").assertTextEquals("破晓行动")
        app.press(KEYCODE_BACK)
        assertTrue(tileFocused("t4"))
    }
}
