/*
 * Checks LocalStore's saved values over a real SealedFiles folder. It covers recent searches,
 * per-account last and default transfer targets, an id-to-folder map capped at 200, and per-user
 * seen marks. It also checks that unreadable values read back as nothing. A second LocalStore over
 * the same files shows what was persisted, and raw text written through files.set shows how bad
 * content is handled.
 */
package com.alrelia.tv.store

import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.secure.SealedFiles
import com.alrelia.tv.secure.keystoreSealer
import com.alrelia.tv.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val dir = Files.createTempDirectory("store").toFile().resolve("secure")
    private lateinit var files: SealedFiles
    private lateinit var store: LocalStore

    @Before
    fun setUp() {
        // The keystore replacement has to be installed before keystoreSealer is called.
        AndroidKeyStoreStandIn.install()
        files = SealedFiles(dir, keystoreSealer())
        store = LocalStore(files)
    }

    /**
     * Root crumb with id "0"; a default target must start from it.
     */
    private val root = Crumb("0", "根目录")

    @Test
    fun searchesAreStoredNewestFirstAndCleared() {
        store.rememberSearch("a")
        store.rememberSearch("b")
        // ' a ' is trimmed and moves to the front instead of being added twice, so b, a becomes a,
        // b.
        assertEquals(listOf("a", "b"), store.rememberSearch(" a "))
        // A new LocalStore over the same files sees the list, so it was written to storage and not
        // only held in memory.
        assertEquals(listOf("a", "b"), LocalStore(files).recentSearches())
        store.clearSearches()
        assertEquals(emptyList<String>(), store.recentSearches())
    }

    @Test
    fun targetsAreKeptPerAccountAndADefaultMustBeANumericPathFromTheRoot() {
        val path = listOf(root, Crumb("12", "电影"))
        store.saveLastTarget("u1", path)
        store.saveDefaultTarget("u1", path)
        assertEquals(path, store.lastTarget("u1"))
        assertEquals(path, store.defaultTarget("u1"))
        assertNull(store.lastTarget("u2"))

        // A path that does not start at the root, or that has a non-numeric id, is not taken as a
        // default.
        store.saveDefaultTarget("u2", listOf(Crumb("12", "电影")))
        assertNull(store.defaultTarget("u2"))
        store.saveDefaultTarget("u2", listOf(root, Crumb("x", "坏")))
        assertNull(store.defaultTarget("u2"))
        store.saveLastTarget("u3", path)
        // A stored crumb without its name field fails to parse and reads as null.
        files.set("transfer.lastTarget.u3", """[{"id":"0"}]""")
        assertNull(store.lastTarget("u3"))

        // Clearing the default leaves the last target untouched.
        store.clearDefaultTarget("u1")
        assertNull(store.defaultTarget("u1"))
        assertEquals(path, store.lastTarget("u1"))
    }

    @Test
    fun foldersKeepTheNewest200() {
        // 201 folders, t0 to t200, push out the oldest, t0; saving t1 again moves it to the newest
        // end with its new folder.
        for (i in 0..200) store.rememberFolder("t$i", "/f$i")
        store.rememberFolder("t1", "/again")
        val folders = store.folders()
        assertEquals(200, folders.size)
        assertNull(store.folderOf("t0"))
        assertEquals("/again", store.folderOf("t1"))
        assertEquals("t1", folders.keys.last())
    }

    @Test
    fun seenMarksOnlyMoveForwardPerUserAndSkipIsStoredAsGiven() {
        store.saveReportsSeen("u1", 500)
        // A mark lower than the stored one is ignored.
        store.saveReportsSeen("u1", 300)
        assertEquals(500, store.reportsSeen("u1"))
        assertEquals(0, store.reportsSeen("u2"))
        store.saveWishesSeen("u1", 700)
        // A negative stored value reads as 0.
        files.set("wishes.seen.u1", "-4")
        assertEquals(0, store.wishesSeen("u1"))
    }

    @Test
    fun unreadableOrUnparseableValuesReadAsNothingAndFailedWritesAreDropped() {
        store.rememberSearch("a")
        store.saveReportsSeen("u1", 5)
        // Truncated JSON and non-numeric text read as an empty list and zero.
        files.set("search.recent", "[\"a\"")
        files.set("reports.seen.u1", "abc")
        assertEquals(emptyList<String>(), store.recentSearches())
        assertEquals(0, store.reportsSeen("u1"))

        store.rememberFolder("t1", "/f")
        dir.listFiles()!!.forEach { it.writeBytes(ByteArray(40)) } // no longer opens
        assertEquals(emptyMap<String, String>(), store.folders())

        // SealedFiles is pointed at a path inside the store's folder, so its writes fail;
        // rememberSearch still returns the updated list, but nothing is kept.
        val broken = LocalStore(SealedFiles(File(dir, "search.recent.sealed"), keystoreSealer()))
        assertEquals(listOf("x"), broken.rememberSearch("x"))
        assertEquals(emptyList<String>(), broken.recentSearches())
    }
}
