/*
 * Runs ApkDownload over an OkHttpClient whose interceptor answers every request itself with the
 * bytes in served and the code in status, and counts calls, so each test controls what the network
 * returns. The download helper passes the expected SHA-256 hex, the size, version code 20, the
 * temp folder and the free space, with a callback that does nothing. The tests cover the saved
 * file name, reuse of a cached file, length and hash checks, space and HTTP refusals, and cleanup
 * of older packages.
 */
package com.alrelia.tv.core.update

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** ApkDownload over a client whose transport is an interceptor serving [served]. */
class ApkDownloadTest {
    private val dir: File = Files.createTempDirectory("apk").toFile()
    /**
     * 3000 bytes whose values wrap around 0..255, so reversing them changes both the content and
     * the hash.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    /**
     * Lowercase hex, two digits per byte; the same digest in uppercase is refused further down.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var served = apk
    private var status = 200
    private var calls = 0
    /**
     * The interceptor builds the response directly and never calls chain.proceed, so no socket is
     * opened and calls counts every fetch.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        calls++
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("x")
            .body(served.toResponseBody()).build()
    }.build()

    private fun download(sha256: String = sha, size: Long = apk.size.toLong(), free: Long = Long.MAX_VALUE) =
        runBlocking { ApkDownload(client).download("http://h/api/v1/app/files/a.apk", sha256, size, 20, dir, free) { _, _ -> } }

    private fun failure(block: () -> Unit) = assertThrows(UpdateError::class.java, block).message

    @Test
    fun verifiedBytesAreSavedUnderTheVersionAndHashAndReusedFromCacheUnlessAltered() {
        val file = download()
        // The file name is the version code 20 and the first 12 hex characters of the hash.
        assertEquals("20-${sha.take(12)}.apk", file.name)
        assertEquals(apk.toList(), file.readBytes().toList())
        // A second download with the file intact reuses it: calls stays at 1 and the folder holds
        // only that file.
        download()
        assertEquals(1, calls)
        assertEquals(listOf(file.name), dir.list()!!.toList())
        // Altering the cached bytes makes the next download fetch again and write the right
        // content back.
        file.writeBytes(apk.reversedArray())
        assertEquals(apk.toList(), download().readBytes().toList())
        assertEquals(2, calls)
    }

    @Test
    fun wrongLengthOrHashFailsVerificationAndLeavesNoPart() {
        // One byte too many, one too few, and then the right length with reversed bytes: each case
        // fails as VERIFY_FAILED.
        served = apk + 1
        assertEquals(VERIFY_FAILED, failure { download() })
        served = apk.copyOf(2999)
        assertEquals(VERIFY_FAILED, failure { download() })
        served = apk.reversedArray()
        assertEquals(VERIFY_FAILED, failure { download() })
        // No file, not even a partial one, is left behind after the failures.
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun badHashShortSpaceAndHttpErrorsAreRefused() {
        assertEquals(VERIFY_FAILED, failure { download(sha256 = sha.uppercase()) })
        assertEquals(shortOfSpace(3000).message, failure { download(free = 8999) })
        // Neither refusal made a request, so the hash format and the free space are checked before
        // any fetch.
        assertEquals(0, calls)
        status = 404
        // An HTTP 404 fails as NETWORK_FAILED, not as a verification failure.
        assertEquals(NETWORK_FAILED, failure { download() })
    }

    @Test
    fun cleanupKeepsOnlyNewerPackagesAndUnknownNames() {
        // 19 and 20 are not newer than own code 20 and go, as does the .part of 21; 21-c.apk and
        // names that do not start with a number stay.
        listOf("19-a.apk", "20-b.apk", "21-c.apk", "21-c.apk.part", "notes.txt", "x-d.apk").forEach { File(dir, it).writeText("") }
        ApkDownload(client).cleanup(dir, ownCode = 20)
        assertEquals(setOf("21-c.apk", "notes.txt", "x-d.apk"), dir.list()!!.toSet())
    }
}
