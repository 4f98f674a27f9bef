/*
 * Fetches a release APK into a directory and returns the verified file. download validates the
 * expected hash, reuses a cached file whose full hash matches, checks free space, then streams the
 * response through receive into a .part file and renames it to the final name. cleanup removes
 * leftover .part files and packages not newer than the running build. Failures surface as
 * UpdateError, while cancellation propagates as is.
 */
package com.alrelia.tv.core.update

import com.alrelia.tv.core.exchange
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release package. A cached APK is reused only when its complete
 * SHA-256 matches the expected hash. Fresh bytes stream to a `.part` file and
 * are checked against the declared size and hash; cancellation is checked
 * after each chunk.
 */
class ApkDownload(private val client: OkHttpClient) {

    suspend fun download(
        url: String,
        sha256: String,
        size: Long,
        versionCode: Long,
        dir: File,
        freeBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The job is captured so the blocking helpers can check for cancellation between chunks
        // without being suspend functions.
        val job = coroutineContext.job
        onProgress(0, size)
        // Only 64 lowercase hex characters pass, because the value is later compared with the
        // lowercase output of hex; an uppercase hash would never match.
        if (sha256.length != 64 || !sha256.all { it in '0'..'9' || it in 'a'..'f' }) {
            throw UpdateError(VERIFY_FAILED)
        }
        val target = File(dir, apkFileName(versionCode, sha256))
        // A cached file that cannot be read hashes to null and counts as a mismatch, so it is
        // deleted and downloaded again.
        if (target.isFile && cachedHash(target, job) == sha256) {
            onProgress(size, size)
            return@withContext target
        }
        target.delete()
        // Require free space of at least three times the package size.
        if (freeBytes < size * 3) throw shortOfSpace(size)
        // A malformed URL makes the builder throw IllegalArgumentException, which is turned into a
        // user message.
        val request = try {
            Request.Builder().url(url).build()
        } catch (_: IllegalArgumentException) {
            throw UpdateError("下载地址无效")
        }
        // The .part suffix lets cleanup remove files left behind by an interrupted download.
        val part = File(dir, "${apkFileName(versionCode, sha256)}.part")
        try {
            client.exchange(request) { response ->
                if (!response.isSuccessful) throw UpdateError(NETWORK_FAILED)
                // Write and rename failures are wrapped as StorageFull inside this block and
                // reported as a space error rather than a network error.
                try {
                    dir.mkdirs()
                    FileOutputStream(part).use { stream ->
                        receive(
                            response.body!!.byteStream(), stream, sha256,
                            size, job, onProgress,
                        )
                    }
                    if (!part.renameTo(target)) throw StorageFull(IOException("rename"))
                } catch (_: StorageFull) {
                    throw shortOfSpace(size)
                }
            }
        } catch (error: IOException) {
            part.delete()
            throw UpdateError(NETWORK_FAILED)
        } catch (error: Throwable) {
            part.delete()
            throw error
        }
        part.delete()
        target
    }

    /**
     * Maps a read failure to null so the caller treats the cached file as absent.
     */
    private fun cachedHash(file: File, job: Job): String? = try {
        fileSha256(file, job)
    } catch (_: IOException) {
        null
    }

    private fun receive(
        input: InputStream,
        out: OutputStream,
        sha256: String,
        size: Long,
        job: Job,
        onProgress: (Long, Long) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Checked before the write, so a stream longer than declared stops at the first chunk
            // that passes size.
            if (total > size) throw UpdateError(VERIFY_FAILED)
            digest.update(buffer, 0, read)
            try {
                out.write(buffer, 0, read)
            } catch (error: IOException) {
                throw StorageFull(error)
            }
            onProgress(total, size)
            // Throws CancellationException, which reaches the Throwable handler in download and
            // deletes the partial file.
            job.ensureActive()
        }
        // A stream that ends early, for example 900 bytes of a declared 1000, fails here even
        // before the hash is compared.
        if (total != size || hex(digest.digest()) != sha256) {
            throw UpdateError(VERIFY_FAILED)
        }
    }

    /**
     * Removes leftover parts and packages whose version is not newer than
     * [ownCode]; only newer packages are kept.
     */
    fun cleanup(dir: File, ownCode: Long) {
        // Given 120-0a1b2c3d4e5f.apk and ownCode 120, the parsed code 120 is not newer, so the
        // file is deleted; names that fail to parse are kept.
        dir.listFiles().orEmpty().forEach { file ->
            val fileCode = file.name.removeSuffix(".apk")
                .takeIf { file.name.endsWith(".apk") }
                ?.substringBefore('-')
                ?.toLongOrNull()
            if (file.name.endsWith(".part") || (fileCode != null && fileCode <= ownCode)) {
                file.delete()
            }
        }
    }

    /**
     * Marks a local write failure so download can tell it apart from a network IOException.
     */
    private class StorageFull(cause: IOException) : Exception(cause)
}
