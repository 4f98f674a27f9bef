/*
 * Checks the pure update rules. updateState picks None, Forced or Optional from the installed
 * code, the server's release info and a skipped version code. downloadUrl accepts only the app
 * files path on the given base. The size, text and recheck helpers give the numbers shown.
 */
package com.alrelia.tv.core.update

import com.alrelia.tv.core.api.AppRelease
import com.alrelia.tv.core.api.AppReleaseInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val r15 = AppRelease(versionCode = 15)

    @Test
    fun stateIsNoneForwardOnlyForcedBelowTheFloorAndQuietWhenSkipped() {
        // No release, a release no newer than installed 15, or installed code 0 all give None,
        // even with a floor of 99.
        assertEquals(UpdateState.None, updateState(12, AppReleaseInfo(null, minVersionCode = 99), 0))
        assertEquals(UpdateState.None, updateState(15, AppReleaseInfo(r15, minVersionCode = 99), 0))
        assertEquals(UpdateState.None, updateState(0, AppReleaseInfo(r15), 0))
        // Installed 12 is below floor 13, so the update is forced even though 15 was skipped; at
        // floor 12 with 14 skipped it is optional and prompts, and skipping 15 itself keeps it
        // optional but silent.
        assertEquals(UpdateState.Forced(r15), updateState(12, AppReleaseInfo(r15, minVersionCode = 13), 15))
        assertEquals(UpdateState.Optional(r15, prompt = true), updateState(12, AppReleaseInfo(r15, minVersionCode = 12), 14))
        assertEquals(UpdateState.Optional(r15, prompt = false), updateState(12, AppReleaseInfo(r15), 15))
    }

    @Test
    fun downloadUrlAcceptsOnlyTheApkFilesPath() {
        assertEquals("https://h/api/v1/app/files/tv-1.2_b.apk", downloadUrl("https://h/", "/api/v1/app/files/tv-1.2_b.apk"))
        // A file name of '..apk' and a path that carries its own host are both refused.
        listOf("/api/v1/app/files/..apk", "https://evil/api/v1/app/files/a.apk").forEach { path -> assertThrows(path, UpdateError::class.java) { downloadUrl("https://h", path) } }
    }

    @Test
    fun sizesRoundAndRecheckWaitsSixHours() {
        // A size just over 10 MiB asks for 31 MB, and 1572864 bytes, 1.5 times 1048576, reads as
        // 1.5 MB.
        assertEquals(31, spaceNeededMb(10L * 1048576 + 1))
        assertEquals("1.5 MB", mbText(1572864))
        // recheckDue turns true exactly when RECHECK_MS has passed since the last check at 1000,
        // not one millisecond before.
        assertFalse(recheckDue(1000, 1000 + RECHECK_MS - 1))
        assertTrue(recheckDue(1000, 1000 + RECHECK_MS))
    }
}
