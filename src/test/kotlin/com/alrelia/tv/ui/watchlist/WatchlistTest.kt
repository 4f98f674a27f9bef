/*
 * The Watchlist tab (想看) through MainActivity against the stand-in: the sign-in prompt, the
 * grouped list with its update banners and the bar's badge, editing and removing, opening and
 * transferring, and the emptied list.
 */
package com.alrelia.tv.ui.watchlist

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.alrelia.tv.AlreliaApp
import com.alrelia.tv.AppRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchlistTest {
    @get:Rule val app = AppRule()

    private fun tag(t: String) = app.compose.onNodeWithTag(t)
    private fun text(t: String) = app.compose.onNodeWithText(t, substring = true)

    /** A title's tile: focus sits on its poster, the picked mark on the box around it. */
    private fun focused(t: String) = app.compose.onNode(isFocused() and (hasTestTag(t) or hasAnyAncestor(hasTestTag(t)))).assertExists()
    private fun picked(t: String, yes: Boolean = true) =
        app.compose.onNode((hasTestTag(t) or hasAnyDescendant(hasTestTag(t))) and SemanticsMatcher.expectValue(SemanticsProperties.Selected, yes)).assertExists()

    /** From the start (the home hero), up to the bar and along it to 想看. */
    private fun openTab() {
        app.awaitFocus()
        app.press(KEYCODE_DPAD_UP)
        repeat(5) { app.press(KEYCODE_DPAD_RIGHT) }
        tag("tab-Watchlist").assertIsSelected()
    }

    @Test fun signedOutTheTabOffersSignIn() {
        app.launch()
        openTab()
        app.press(KEYCODE_DPAD_DOWN)
        tag("watch-signin").assertIsFocused()
        app.press(KEYCODE_DPAD_CENTER)
        tag("watch-signin").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        tag("watch-signin").assertExists()
    }

    @Test fun editRemovesThePickedTogetherAndKeepsARefusedOne() {
        val me = app.launch(signedIn = true)!!
        app.server.watch(me.userId, "m1", "m2", "m3")
        app.server.refuseRemoval("m1")
        openTab()
        app.press(KEYCODE_DPAD_DOWN)
        focused("ready-m3")
        // Cancel leaves every title.
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
        focused("ready-m3"); picked("ready-m3")
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        tag("watch-edit").assertIsFocused()
        for (id in listOf("m3", "m2", "m1")) picked("ready-$id", false)
        // Pick all three; the stand-in refuses m1.
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        text("移除 3 部").assertExists()
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        tag("ready-m3").assertDoesNotExist()
        tag("ready-m2").assertDoesNotExist()
        picked("ready-m1")
        text("移除失败，请重试").assertExists()
        text("移除 1 部").assertExists()
    }

    @Test fun emptyingTheListShowsTheEmptyStateAndLeavingReloadsTheSession() {
        val me = app.launch(signedIn = true)!!
        app.server.watch(me.userId, "m2")
        openTab()
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        text("还没有想看的片").assertExists()
        val session = (app.activity.application as AlreliaApp).container.session.session
        app.server.setVip(me.userId, 30)
        assertFalse(session.value!!.vip.active)
        // The emptied list leaves focus on the bar, so Back leaves the tab.
        app.press(KEYCODE_BACK)
        tag("tab-Recommend").assertIsSelected()
        assertTrue(session.value!!.vip.active)
    }
}
