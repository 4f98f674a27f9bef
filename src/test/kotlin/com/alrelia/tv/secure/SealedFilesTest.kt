/*
 * Checks SealedFiles, which keeps each key's value as its own sealed file in a folder, using
 * keystoreSealer over the keystore that AndroidKeyStoreStandIn installs before each test. The
 * tests cover read-back from a fresh instance, distinct files for tricky keys, values not
 * appearing in plain bytes, deletion on null, and NetdiskException on damaged or blocked storage.
 */
package com.alrelia.tv.secure

import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SealedFilesTest {
    /**
     * The secure folder does not exist yet; the first write has to create it.
     */
    private val dir = Files.createTempDirectory("sealed").toFile().resolve("secure")

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun valuesReadBackSealedUnderDistinctFilesInsideTheFolder() {
        // Slashes, an escaped slash, '..' and non-ASCII text must each map to their own file
        // inside the folder.
        val keys = listOf("netdisk.session", "a/b", "a%2Fb", "..", "用户.1")
        SealedFiles(dir, keystoreSealer()).apply { keys.forEach { set(it, "value of $it") } }

        // a fresh sealer finds the same Keystore key
        val reopened = SealedFiles(dir, keystoreSealer())
        keys.forEach { assertEquals("value of $it", reopened.get(it)) }
        // One file per key, so a/b and a%2Fb did not collide.
        assertEquals(keys.size, dir.listFiles()!!.size)
        // ISO-8859-1 turns each byte into one char, so any plain copy of a value would show up in
        // the search; none does.
        dir.listFiles()!!.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("value of")) }
        assertNull(reopened.get("never.written"))
    }

    @Test
    fun nullDeletesTheFile() {
        val files = SealedFiles(dir, keystoreSealer())
        files.set("k", "v")
        files.set("k", null)
        assertNull(files.get("k"))
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun unreadableOrUnwritableStorageThrowsNetdiskException() {
        val files = SealedFiles(dir, keystoreSealer())
        files.set("k", "v")
        val file = dir.listFiles()!!.single()
        // Changing the last byte stops the file from opening, and get reports that as
        // NetdiskException rather than null.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(NetdiskException::class.java) { files.get("k") }

        // A plain file where the folder should be makes the write fail.
        val blocked = File(dir.parentFile, "not-a-folder").apply { writeText("") }
        assertThrows(NetdiskException::class.java) { SealedFiles(blocked, keystoreSealer()).set("k", "v") }
    }
}
