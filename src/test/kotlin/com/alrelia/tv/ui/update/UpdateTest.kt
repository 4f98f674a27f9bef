/*
 * The self-update from MainActivity against the stand-in, whose release data the tests set: the
 * optional dialog and its snooze, download through verification to the package installer (its
 * Robolectric shadow; the status comes back through InstallStatusReceiver as the system sends it),
 * a wrong hash and a short body, the forced gate, and the install permission asked for in settings.
 * The stand-in's archive is the one the build made: package com.alrelia.tv, versionCode 13.
 */
package com.alrelia.tv.ui.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.alrelia.tv.AppRule
import com.alrelia.tv.update.InstallStatusReceiver
import com.alrelia.tv.update.Stage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val app = AppRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Parses the archive once on this thread first, as a device has the framework's parser loaded
     * before any app starts: under Robolectric its first use on a background thread, while the
     * main thread draws, can stall on loading the framework's classes.
     */
    @Before fun loadTheParser() {
        val apk = File(context.cacheDir, "parse.apk")
        apk.writeBytes(javaClass.getResourceAsStream("/stubs/alrelia-tv-13.apk")!!.use { it.readBytes() })
        context.packageManager.getPackageArchiveInfo(apk.path, 0)
        apk.delete()
    }

    private fun node(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true)
    private fun click(tag: String) { app.compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick); app.settle() }

    /** Waits for [text] to show. */
    private fun shown(text: String) = app.compose.waitUntil(AppRule.WAIT_MS) {
        app.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A release the stand-in offers; its size and hash are the archive's unless [extra] sets them. */
    private fun offer(code: Int, version: String, vararg extra: Pair<String, Any>) {
        app.server.release = buildJsonObject {
            put("id", "r$code"); put("version", version); put("version_code", code); put("notes", "修复了一些问题")
            put("download_path", "/api/v1/app/files/alrelia-tv-13.apk")
            extra.forEach { (k, v) -> put(k, if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())) }
        }
    }

    private fun allowInstalls(allowed: Boolean) = shadowOf(context.packageManager).setCanRequestPackageInstalls(allowed)

    /** Waits for the app to open its installer session and returns it. */
    private fun session(): PackageInstaller.SessionInfo {
        // The archive is parsed first, which the first time loads much of the framework (slow).
        val stage = app.container.updates.stage
        app.compose.waitUntil(AppRule.WAIT_MS) { context.packageManager.packageInstaller.allSessions.isNotEmpty() || stage.value is Stage.Failed }
        assertTrue("stage ${stage.value}", context.packageManager.packageInstaller.allSessions.isNotEmpty())
        return context.packageManager.packageInstaller.allSessions.single()
    }

    /** The installer session the app opened, answered with [status] as the system would. */
    private fun installerAnswers(status: Int, message: String? = null) {
        val session = session()
        context.sendBroadcast(Intent(context, InstallStatusReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        shadowOf(Looper.getMainLooper()).idle()
        app.settle()
    }

    /** What the app keeps in its update folder: no package, no partial download. */
    private fun kept(): List<String> = File(context.cacheDir, "updates").list().orEmpty().toList()

    @Test fun anOptionalReleaseIsOfferedLaterSnoozesItAndANewerOneComesBack() {
        offer(13, "0.4.0")
        app.launch()
        shown("发现新版本 0.4.0")
        node("update-upgrade").assertIsFocused()
        click("update-later")
        node("update-dialog").assertDoesNotExist()
        app.launch() // a later start checks again: the snoozed version stays quiet
        node("update-dialog").assertDoesNotExist()
        offer(14, "0.5.0")
        app.launch()
        shown("发现新版本 0.5.0")
    }

    @Test fun updateDownloadsVerifiesAndHandsTheArchiveToTheInstaller() {
        offer(13, "0.4.0")
        allowInstalls(true)
        app.launch()
        shown("发现新版本 0.4.0")
        val stages = mutableListOf<Stage>()
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { app.container.updates.stage.collect { stages += it } } }
        app.press(KEYCODE_DPAD_CENTER)
        shown("请在系统安装界面确认安装")
        watch.cancel()
        assertTrue(stages.toString(), stages.any { it is Stage.Downloading && it.received == it.total && it.total > 0 })
        assertTrue(stages.toString(), Stage.Verifying in stages)
        assertEquals(Stage.Installing, stages.last())
        // The system refuses it: the dialog says why and offers a retry.
        installerAnswers(PackageInstaller.STATUS_FAILURE, "存储空间不足")
        shown("安装失败：存储空间不足")
        node("update-retry").assertExists()
    }

    @Test fun aWrongHashOrAShortBodyFailsWithItsMessageAndCleansUp() {
        offer(13, "0.4.0", "sha256" to "0".repeat(64))
        app.launch()
        shown("发现新版本 0.4.0")
        app.press(KEYCODE_DPAD_CENTER)
        shown("安装包校验失败，请重新下载")
        assertEquals(emptyList<String>(), kept())
        // The archive is shorter than the size the release declares.
        val size = javaClass.getResourceAsStream("/stubs/alrelia-tv-13.apk")!!.use { it.readBytes().size }
        offer(13, "0.4.0", "size" to size + 100)
        click("update-retry")
        shown("安装包校验失败，请重新下载")
        assertEquals(emptyList<String>(), kept())
    }

    @Test fun aForcedReleaseReplacesTheUiWithTheGateOfferingOnlyUpdateOrExit() {
        offer(13, "0.4.0")
        app.server.minVersionCode = 13
        app.launch()
        shown("需要升级到 0.4.0")
        node("update-gate").assertExists()
        node("tab-Recommend").assertDoesNotExist()
        node("update-upgrade").assertIsFocused()
        node("update-later").assertDoesNotExist()
        app.press(KEYCODE_BACK)
        assertTrue(app.activity.isFinishing)
    }

    @Test fun withoutInstallPermissionTheFlowAsksForItAndGoesOnAfter() {
        offer(13, "0.4.0")
        allowInstalls(false)
        app.launch()
        shown("发现新版本 0.4.0")
        app.press(KEYCODE_DPAD_CENTER)
        shown("需要允许阿童木安装应用")
        app.press(KEYCODE_DPAD_CENTER) // 去设置
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:com.alrelia.tv", opened.dataString)
        // The viewer grants it there and comes back.
        allowInstalls(true)
        app.scenario.moveToState(Lifecycle.State.STARTED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle()
        shown("请在系统安装界面确认安装")
        session()
    }
}
