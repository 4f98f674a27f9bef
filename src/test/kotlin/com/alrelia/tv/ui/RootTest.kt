/*
 * Drives the launched app through AppRule with remote key presses to check the top tab bar. It
 * checks which tab starts selected, how D-pad moves focus and selection together, and how Back
 * steps from content to the bar, then to Recommend, then finishes the activity. It also checks
 * that an ended session opens sign-in over the tabs and that focus returns to where it was. Tabs
 * are found by their tab-<name> test tags.
 */
package com.alrelia.tv.ui

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.alrelia.tv.AppRule
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootTest {
    /**
     * AppRule provides the compose rule, the StubServer, the token store, launch and the key
     * presses used below.
     */
    @get:Rule val app = AppRule()

    private fun tab(name: String) = app.compose.onNodeWithTag("tab-$name")

    @Test fun startsOnRecommendAndWalksTheBar() {
        app.launch()
        app.compose.onNodeWithContentDescription("搜索").assertExists()
        // onFirst, since a label can appear in more than one node.
        for (label in listOf("推荐", "电影", "剧集", "动画", "片库", "想看", "我的")) app.compose.onAllNodesWithText(label).onFirst().assertExists()
        tab("Recommend").assertIsSelected()
        // Focus starts on the home hero; Up reaches the bar.
        app.awaitFocus()
        // From the hero, Up reaches the bar on Recommend and Right moves to Movie; moving focus
        // along the bar also selects the tab.
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        tab("Movie").assertIsFocused().assertIsSelected()
        tab("Recommend").assertIsNotSelected()
        // From Movie, the first Left goes back to Recommend and the second reaches Search, whose
        // hint text then shows.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        tab("Search").assertIsSelected()
        app.compose.onNodeWithText("输入片名或人名首字母").assertExists()
    }

    @Test fun backFocusesTheBarThenRecommendThenExits() {
        app.launch()
        app.awaitFocus()
        // Up to the bar, Left to Search, Center on it, then Down into its content, which leaves
        // Search selected but not focused.
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN)
        tab("Search").assertIsSelected().assertIsNotFocused()
        // The first Back returns focus to the selected tab, the second switches to Recommend, and
        // only the third finishes the activity.
        app.press(KEYCODE_BACK)
        tab("Search").assertIsSelected().assertIsFocused()
        app.press(KEYCODE_BACK)
        tab("Recommend").assertIsSelected().assertIsFocused()
        assertFalse(app.activity.isFinishing)
        app.press(KEYCODE_BACK)
        assertTrue(app.activity.isFinishing)
    }

    @Test fun expiredSessionOpensSignInOverTheTabsAndFocusComesBackAfterIt() {
        // Access tokens last 3 seconds here, so the sleep below outlasts them.
        app.server.accessTtl = 3
        app.launch(signedIn = true)
        // Another client spends the app's refresh token, so the stand-in forgets the app's session.
        val token = runBlocking { app.tokens.get() }!!
        val spend = Request.Builder().url(app.server.apiUrl + "/api/v1/auth/refresh")
            .post("""{"refresh_token":"$token"}""".toRequestBody("application/json".toMediaType())).build()
        // Refreshing with the app's token from a separate client spends it, and 200 confirms the
        // refresh went through.
        OkHttpClient().newCall(spend).execute().use { assertEquals(200, it.code) }
        Thread.sleep(3100) // the app's access token runs out
        // Back in front, the app reloads its session, finds it gone and opens sign-in over the tabs.
        app.scenario.moveToState(Lifecycle.State.STARTED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        // The tabs are gone once sign-in covers them.
        app.compose.waitUntil(AppRule.WAIT_MS) { app.compose.onAllNodesWithTag("tab-Recommend").fetchSemanticsNodes().isEmpty() }
        app.press(KEYCODE_BACK)
        // Back closes sign-in and Recommend is selected again, but focus is not on the bar.
        tab("Recommend").assertIsSelected().assertIsNotFocused()
        // Focus comes back to the home hero it left.
        app.compose.onNodeWithTag("hero-transfer").assertIsFocused()
    }
}
