/*
 * The start command's runner: the host's part of running the app, here under Robolectric. Through
 * the test harness it starts the stand-in server on 127.0.0.1, points the app's settings at it and
 * launches MainActivity; then it reads remote keys from standard input, one a line (up, down,
 * left, right, enter, back; `text WORDS` types into the focused field; quit), and after each key
 * prints the screen's text row by row with the focused element marked >>like this<< and writes a
 * PNG of the screen under target/remote/ (where Robolectric's native graphics has a library for
 * the machine: at the pinned nativeruntime not on Linux Arm, which gets the text alone). Started by `mvn -q test-compile && mvn -q exec:java@remote`
 * (a separate Maven run: the build's exec steps would swallow standard input); its name keeps it
 * out of the test run.
 */
package com.alrelia.tv.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import com.alrelia.tv.AppRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteSession {
    @get:Rule val app = AppRule()

    private val out = File(System.getProperty("remote.out") ?: "target/remote").apply { mkdirs() }

    @Test fun run() {
        println("stand-in: ${app.server.apiUrl}")
        app.launch()
        var n = 0
        show(n)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val code = AppRule.KEYS[line]
            when {
                line == "quit" -> break
                code != null -> app.press(code)
                line.startsWith("text ") -> try {
                    app.compose.onNode(isFocused()).performTextInput(line.removePrefix("text "))
                    app.settle()
                } catch (e: AssertionError) {
                    println("the focused element takes no text")
                    continue
                }
                else -> {
                    println("keys: ${AppRule.KEYS.keys.joinToString(" ")}, text WORDS, quit")
                    continue
                }
            }
            if (app.activity.isFinishing) {
                println("the app has closed")
                break
            }
            show(++n)
        }
    }

    /** Prints every window's text, top to bottom, and writes the screen as a PNG where it can. */
    private fun show(n: Int) {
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
        if (System.getProperty(GRAPHICS) != "NATIVE") return
        val file = File(out, "%03d.png".format(n))
        val bitmap = app.compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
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
        private const val GRAPHICS = "robolectric.graphicsMode"

        /** Whether Robolectric's native runtime holds a library for this machine (native/<os>/<arch>/). */
        private fun nativeGraphics(): Boolean {
            val name = System.getProperty("os.name").lowercase()
            val os = when { "linux" in name -> "linux"; "mac" in name -> "mac"; else -> "windows" }
            val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "aarch64" else "x86_64"
            return RemoteSession::class.java.classLoader.getResource("native/$os/$arch/") != null
        }

        @JvmStatic
        fun main(args: Array<String>) {
            if (nativeGraphics()) System.setProperty(GRAPHICS, "NATIVE") else println("(no native graphics library here: text only)")
            val result = JUnitCore.runClasses(RemoteSession::class.java)
            result.failures.forEach { println(it.trace) }
        }
    }
}
