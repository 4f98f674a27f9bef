/*
 * Shared helpers for the download path: the package file name, user messages, the space error, and
 * SHA-256 hashing of a file in 64 KiB chunks. fileSha256 checks cancellation after each chunk and
 * lets read errors propagate to its caller.
 */
@file:JvmName("ApkDownloadKt")

package com.alrelia.tv.core.update

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * Package file name: the version code plus the first 12 characters of the
 * SHA-256.
 */
fun apkFileName(versionCode: Long, sha256: String): String =
    "$versionCode-${sha256.take(12)}.apk"

internal const val NETWORK_FAILED = "下载失败，请检查网络后重试"

internal const val VERIFY_FAILED = "安装包校验失败，请重新下载"

internal fun shortOfSpace(size: Long): UpdateError =
    UpdateError("存储空间不足，需要约 ${spaceNeededMb(size)} MB")

/**
 * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned, so the
 * result matches the lowercase form that download validates.
 */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

internal fun fileSha256(file: File, job: Job): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    file.inputStream().use { stream ->
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            job.ensureActive()
        }
    }
    return hex(digest.digest())
}
