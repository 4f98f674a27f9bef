/*
 * The start command's runner: the host's part of running the app, here under Robolectric. Through
 * the test harness it starts the stand-in server on 127.0.0.1, points the app's settings at it and
 * launches MainActivity; then it reads lines from standard input (see HELP: remote keys, sent as a
 * D-pad's; typing and the keyboard's action key; time passing; the platform staff's replies and
 * publishing) and after each prints the screen's text row by row with the focused element marked
 * >>like this<<, and the URL each QR code on the screen holds. It plays the system settings page:
 * when the app opens the page for installing unknown apps, the permission is granted there and the
 * app comes back. Text only: Robolectric's native graphics (for a PNG of the screen) aborts now and
 * then on x86_64 and has no Linux Arm library at the pinned version. Started by
 * `mvn -q test-compile && mvn -q exec:java@remote` (a separate Maven run: the build's exec steps
 * would swallow standard input); its name keeps it out of the test run.
 */
package com.alrelia.tv.stubs

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.alrelia.tv.AppRule
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteSession {
    @get:Rule val app = AppRule()

    @Test fun run() {
        println("stand-in: ${app.server.apiUrl}")
        app.launch()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val code = AppRule.KEYS[line]
            val (word, rest) = (line.split(" ", limit = 2) + "").take(2)
            when {
                line == "quit" -> break
                code != null -> app.press(code)
                word == "text" && rest.isNotEmpty() -> if (!onFocused("takes no text") { performTextInput(rest) }) continue
                line == "done" -> if (!onFocused("has no keyboard action") { performImeAction() }) continue
                word == "wait" && rest.toLongOrNull() != null -> app.pass(rest.toLong())
                word == "answer" && rest.isNotEmpty() -> {
                    val (state, reply) = (rest.split(" ", limit = 2) + "").take(2)
                    val user = app.container.session.session.value?.user?.id
                    val id = user?.let { app.server.answerNewest(it, state, reply) }
                    println(if (id == null) "no report or wish of a signed-in account to answer" else "answered $id: $state")
                    app.settle()
                }
                word == "publish" && rest.isNotEmpty() -> {
                    app.server.publish(rest)
                    app.settle()
                }
                else -> {
                    println(HELP)
                    continue
                }
            }
            settings()
            if (app.activity.isFinishing) {
                println("the app has closed")
                break
            }
            show()
        }
    }

    /** Does [action] on the focused element and settles; false, after saying it [cannot], where it can't. */
    private fun onFocused(cannot: String, action: SemanticsNodeInteraction.() -> Unit): Boolean = try {
        app.compose.onNode(isFocused()).action()
        app.settle()
        true
    } catch (e: AssertionError) {
        println("the focused element $cannot")
        false
    }

    /** The system settings page the app opened, if it did: install from this app is allowed there, then back. */
    private fun settings() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val opened = shadowOf(context).nextStartedActivity ?: return
        if (opened.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES || opened.dataString != "package:${context.packageName}") return
        println("(system settings: installing apps from this app allowed; back to the app)")
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        app.scenario.moveToState(Lifecycle.State.STARTED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle()
    }

    /** Prints every window's text, top to bottom, and the URL of each QR code shown. */
    private fun show() {
        val roots = app.compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        var focused = false
        for (root in roots) {
            val items = mutableListOf<Item>()
            collect(root, items)
            focused = focused || items.any { it.focused }
            // Items whose tops lie within a few pixels of each other share a row.
            val rows = mutableListOf<MutableList<Item>>()
            for (item in items.sortedBy { it.top }) {
                val row = rows.lastOrNull()
                if (row != null && item.top - row.first().top < ROW_PX) row += item else rows += mutableListOf(item)
            }
            println("─".repeat(60))
            for (row in rows) println(row.sortedBy { it.left }.joinToString("   ") { if (it.focused) ">>${it.text}<<" else it.text })
        }
        if (!focused) println("(focus is on nothing shown)")
        for ((tag, url) in listOf("signin-qr" to app.server.signInQrUrl, "netdisk-qr" to app.server.driveQrUrl, "pay-qr" to app.server.payUrl)) {
            if (url != null && app.compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) println("QR: $url")
        }
    }

    private class Item(val top: Float, val left: Float, val text: String, val focused: Boolean)

    private fun collect(node: SemanticsNode, into: MutableList<Item>) {
        val c = node.config
        val text = (c.getOrNull(SemanticsProperties.EditableText)?.text
            ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
        val focused = c.getOrNull(SemanticsProperties.Focused) == true
        val b = node.boundsInRoot
        if ((text != null || focused) && b.width > 0 && b.height > 0) {
            into += Item(b.top, b.left, text ?: "(…)", focused)
        }
        node.children.forEach { collect(it, into) }
    }

    companion object {
        private const val ROW_PX = 24f
        private val HELP = "lines: ${AppRule.KEYS.keys.joinToString(" ")}; text WORDS; done (the keyboard's action key); wait SECONDS; " +
            "answer STATE REPLY (the newest report or wish); publish RESOURCE_ID; quit"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RemoteSession::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric's main thread outlives the run and would keep the JVM waiting.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
