/*
 * The shared test harness: a JUnit rule that starts the stand-in server, points the app at it
 * through the system properties the app reads (alrelia.api.url, alrelia.netdisk.url), installs the
 * AndroidKeyStore stand-in, and holds a Compose test rule for the activity that launch() starts.
 * launch(signedIn = true) first seeds a new stand-in account's refresh token into the app's own
 * sealed token store, so the app starts signed in. press() sends remote keys through the window,
 * the way a device delivers them: from a remote's D-pad, so a text field hands them on as focus moves.
 */
package com.alrelia.tv

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import com.alrelia.tv.di.AppContainer
import com.alrelia.tv.secure.SealedFiles
import com.alrelia.tv.secure.SealedTokenStore
import com.alrelia.tv.secure.keystoreSealer
import com.alrelia.tv.stubs.AndroidKeyStoreStandIn
import com.alrelia.tv.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.hamcrest.Matcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

class AppRule : TestRule {
    /** Finds and checks what the launched activity shows. */
    val compose: ComposeTestRule = createEmptyComposeRule()

    /** The stand-in server, running for the whole test; tests may use its hooks before launch. */
    lateinit var server: StubServer
        private set

    private var launched: ActivityScenario<MainActivity>? = null

    /** The launched activity's scenario: moveToState sends the app to the background and back. */
    val scenario: ActivityScenario<MainActivity> get() = launched!!

    /** The launched activity (its state at the time of the call). */
    val activity: MainActivity
        get() {
            var a: MainActivity? = null
            scenario.onActivity { a = it }
            return a!!
        }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreStandIn.install()
            server = StubServer.start()
            System.setProperty(API_URL, server.apiUrl)
            System.setProperty(NETDISK_URL, server.driveUrl)
            val test = object : Statement() {
                override fun evaluate() = try { base.evaluate() } finally { launched?.close() }
            }
            try {
                compose.apply(test, description).evaluate()
            } finally {
                System.clearProperty(API_URL)
                System.clearProperty(NETDISK_URL)
                server.close()
            }
        }
    }

    /**
     * Starts MainActivity and waits for it to settle. With [signedIn], a new stand-in account
     * (VIP for [vipDays] days when above 0) is stored as the app's session first and returned.
     */
    fun launch(signedIn: Boolean = false, vipDays: Int = 0): StubServer.Seeded? {
        val seeded = if (signedIn) server.newAccount(vipDays = vipDays) else null
        if (seeded != null) runBlocking { tokens.set(seeded.refreshToken) }
        launched?.close() // a second launch is a later start: the activity goes, the process stays
        launched = ActivityScenario.launch(MainActivity::class.java)
        settle()
        if (seeded != null) compose.waitUntil(WAIT_MS) { container.session.session.value != null }
        return seeded
    }

    /** The process's AppContainer, the one MainActivity builds its Deps from. */
    val container: AppContainer get() = ApplicationProvider.getApplicationContext<AlreliaApp>().container

    /** The app's own refresh-token store, over the same sealed folder AppContainer reads. */
    val tokens: SealedTokenStore
        get() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            return SealedTokenStore(SealedFiles(File(app.filesDir, "secure"), keystoreSealer()))
        }

    /**
     * Waits until the first tab's content holds focus: the bar's first tab holds it only until the
     * home's first answer is in and its hero (or retry button) takes it.
     */
    fun awaitFocus() = compose.waitUntil(WAIT_MS) {
        compose.onAllNodes(isFocused() and SemanticsMatcher("not on the bar") {
            it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("tab-") != true
        }).fetchSemanticsNodes().isNotEmpty()
    }

    /** Walks the bar right to 我的 (focus starts on the home hero: Up first). */
    fun toAccount() {
        awaitFocus()
        press(KeyEvent.KEYCODE_DPAD_UP)
        repeat(8) {
            val tab = compose.onNodeWithTag("tab-Account", useUnmergedTree = true).fetchSemanticsNode()
            if (tab.config.getOrElseNullable(SemanticsProperties.Focused) { null } == true) return
            press(KeyEvent.KEYCODE_DPAD_RIGHT)
        }
    }

    /**
     * Lets [seconds] of the app's time (countdowns, poll intervals) pass on both clocks, from one
     * due task to the next; before time moves on, the stand-in's answers and the app's work off the
     * main thread are handled, as a device's are in a moment.
     */
    fun pass(seconds: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + seconds * 1000
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(NETWORK_MS)
            val limit = System.currentTimeMillis() + WAIT_MS
            while ((container.http.dispatcher.runningCallsCount() > 0 || !looper.isIdle) && System.currentTimeMillis() < limit) { looper.idle(); Thread.sleep(5) }
            val next = looper.nextScheduledTaskTime.toMillis().let { if (it in 1..end) it else end }
            val step = (next - SystemClock.uptimeMillis()).coerceAtLeast(0)
            compose.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
            looper.idleFor(Duration.ofMillis(step))
        }
        settle(0)
    }

    /** Presses each remote key (KeyEvent.KEYCODE_*) down and up, letting the app settle after each. */
    fun press(vararg keyCodes: Int) {
        for (code in keyCodes) {
            // Espresso hands the key to the window that has focus, dialogs included.
            onView(isRoot()).perform(RemoteKey(code))
            settle()
        }
    }

    /** A key pressed on the remote's D-pad: an event from a D-pad input device, as on a TV. */
    private class RemoteKey(private val code: Int) : ViewAction {
        override fun getConstraints(): Matcher<View> = isRoot()
        override fun getDescription() = "remote key $code"
        override fun perform(controller: UiController, view: View) {
            val remote = InputDeviceBuilder.newBuilder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD).build()
            val t = SystemClock.uptimeMillis()
            for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val event = KeyEvent(t, t, action, code, 0, 0, REMOTE, 0, 0, InputDevice.SOURCE_DPAD)
                shadowOf(event).setDevice(remote)
                controller.injectKeyEvent(event)
            }
            controller.loopMainThreadUntilIdle()
        }
    }

    /**
     * Lets [ms] of the app's time pass, as between two presses of a remote (both clocks: Compose's
     * and the main looper's), then gives the stand-in's answers a moment to arrive and idles.
     */
    fun settle(ms: Long = KEY_GAP_MS) {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(NETWORK_MS)
        // On a busy machine answers take longer: wait until the app's client has none in flight.
        val http = container.http
        val end = System.currentTimeMillis() + WAIT_MS
        while (http.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        compose.waitForIdle()
    }

    companion object {
        const val API_URL = "alrelia.api.url"
        const val NETDISK_URL = "alrelia.netdisk.url"
        /** Time between two presses. */
        const val KEY_GAP_MS = 500L
        private const val NETWORK_MS = 150L
        /** The longest wait for the stand-in's answers to show. */
        const val WAIT_MS = 15_000L
        /** The remote's input device id. */
        private const val REMOTE = 1

        /** The remote's keys by the names the start command reads. */
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP,
            "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "enter" to KeyEvent.KEYCODE_DPAD_CENTER,
            "back" to KeyEvent.KEYCODE_BACK,
        )
    }
}
