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
import com.alrelia.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The search tab through the whole app against the stand-in. The catalogue gets 20 more copies of
 * m1 (initials "xhyh"), so "XH" finds more available titles than VIEW_ALL_AFTER.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val app = AppRule(moreStars())

    private fun node(tag: String) = app.compose.onNodeWithTag(tag)
    private fun click(tag: String) { node(tag).performClick(); app.settle() }
    private fun type(text: String) = text.forEach { click("key-$it") }
    private fun waitFor(tag: String) = app.compose.waitUntil(5_000) {
        app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }
    private val store get() = (app.activity.application as AlreliaApp).container.localStore

    /** Starts the app on the search tab with focus on the keyboard's "A". */
    private fun openSearch() {
        app.launch()
        app.awaitFocus()
        app.press(UP, LEFT, CENTER, DOWN)
        node("key-A").assertIsFocused()
    }

    @Test fun typesOnTheKeyboardDeletesAndClears() {
        openSearch()
        // X is row 3, column 5; H is row 1, column 1.
        app.press(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, CENTER, UP, UP, LEFT, LEFT, LEFT, LEFT, CENTER)
        node("search-input").assertTextEquals("XH")
        // Initials: 星海远航 (xhyh) and 深空信号 (skxh).
        waitFor("title-m1")
        node("title-t2").assertExists()
        click("key-clear")
        node("search-input").assertTextEquals("输入片名或人名首字母")
        waitFor("hot-m1")
        // Each key restarts the pause; the search runs once typing has paused. No title has the
        // initials "line": the words search finds Iron Line.
        for (k in "LINE") { node("key-$k").performClick(); app.settle(100) }
        node("search-input").assertTextEquals("LINE")
        node("title-m4").assertDoesNotExist()
        app.settle()
        waitFor("title-m4")
        click("key-delete")
        node("search-input").assertTextEquals("LIN")
    }

    @Test fun recentSearchesRecordAnOpenedTitleAndClear() {
        openSearch()
        type("XH")
        waitFor("title-m1")
        click("title-m1")
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        click("key-clear")
        waitFor("recent-xh")
        assertEquals(listOf("xh"), store.recentSearches())
        click("recent-clear")
        node("recent-xh").assertDoesNotExist()
        assertEquals(emptyList<String>(), store.recentSearches())
    }

    @Test fun hotListIsTheHomeHotShelf() {
        openSearch()
        val platform = (app.activity.application as AlreliaApp).container.platform
        val hot = runBlocking { platform.home("") }.shelves.first { it.key == "hot" }.items
        waitFor("hot-${hot[0].id}")
        node("hot-${hot[1].id}").assertExists()
    }

    @Test fun opensAPersonAndATitle() {
        openSearch()
        // 周铁山 (zts) and 猫咪侦探社 (mmzts).
        type("ZTS")
        waitFor("person-103")
        click("person-103")
        app.compose.waitUntil(5_000) { app.compose.onAllNodesWithText("周铁山").fetchSemanticsNodes().isNotEmpty() }
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        click("title-a3")
        waitFor("detail-title")
        node("detail-title").assertTextEquals("猫咪侦探社")
    }

    @Test fun nothingFoundOffersWishesAndViewAllOpensTheLibrary() {
        openSearch()
        type("QQ")
        waitFor("search-wishes")
        click("search-wishes")
        node("search-input").assertDoesNotExist()
        // Signed out, sign-in opens above the wishes page: two pages to close.
        node("signin-code").assertExists()
        app.press(KEYCODE_BACK)
        node("search-input").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        click("key-clear")
        type("XH")
        waitFor("search-view-all")
        app.compose.onNodeWithText("片库中 · 共 22 部").assertExists()
        click("search-view-all")
        node("tab-Library").assertIsSelected()
        app.compose.onNodeWithText("“xh”的结果").assertExists()
    }

    @Test fun failedSearchRetries() {
        openSearch()
        app.server.failNext("/api/v1/search")
        type("X")
        waitFor("search-retry")
        click("search-retry")
        waitFor("title-m1")
    }
}

/** The shipped catalogue with m1 copied 20 times (ids m1-1…, one live resource each). */
private fun moreStars(): JsonObject {
    val d = StubServer.shippedData()
    fun JsonObject.id(key: String) = this[key]!!.jsonPrimitive.content
    val titles = d["titles"]!!.jsonArray.map { it.jsonObject }
    val resources = d["resources"]!!.jsonArray.map { it.jsonObject }
    val m1 = titles.first { it.id("id") == "m1" }
    val r1 = resources.first { it.id("media_id") == "m1" }
    val copies = (1..20).map { JsonObject(m1 + mapOf("id" to JsonPrimitive("m1-$it"), "popularity" to JsonPrimitive(0))) }
    val copied = (1..20).map { JsonObject(r1 + mapOf("id" to JsonPrimitive("res-m1-$it"), "media_id" to JsonPrimitive("m1-$it"))) }
    return JsonObject(d + mapOf("titles" to JsonArray(titles + copies), "resources" to JsonArray(resources + copied)))
}
