/*
 * The device side of self-update (Updater) and its display-ready message for an archive that is not
 * a newer build of this app.
 */
package com.alrelia.tv.update

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.alrelia.tv.core.api.AppRelease
import com.alrelia.tv.core.update.ApkDownload
import com.alrelia.tv.core.update.downloadUrl
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

private const val BAD_PACKAGE = "安装包校验失败，请重新下载"

/**
 * The Android side of a self-update: downloads the release from [base] with the shared [http]
 * client into the cache folder, checks the archive against this app, and installs it through a
 * PackageInstaller session whose status comes back to [InstallStatusReceiver].
 */
class Updater(
    private val context: Context,
    private val http: OkHttpClient,
    private val base: String,
) : Installer {
    /** Where packages are downloaded to. */
    private val dir = File(context.cacheDir, "updates")

    override suspend fun download(release: AppRelease, onProgress: (received: Long, total: Long) -> Unit): File =
        ApkDownload(http).download(
            downloadUrl(base, release.downloadPath), release.sha256, release.size, release.versionCode,
            dir, freeBytes(), onProgress,
        )

    // The download folder sits in the cache folder, on the same volume.
    override fun freeBytes(): Long = context.cacheDir.usableSpace

    override fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    override fun openSettings(): Boolean = try {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    override suspend fun install(file: File, versionCode: Long): InstallResult = withContext(Dispatchers.IO) {
        // Only this app's package at the offered version is handed over.
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info?.longVersionCode
            else @Suppress("DEPRECATION") info?.versionCode?.toLong()
        if (info?.packageName != context.packageName || code != versionCode) {
            return@withContext InstallResult.Failed(BAD_PACKAGE)
        }
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        val id = installer.createSession(params)
        val status = CompletableDeferred<Intent>()
        InstallStatusReceiver.waiting[id] = status
        try {
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val intent = Intent(context, InstallStatusReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                session.commit(PendingIntent.getBroadcast(context, id, intent, flags).intentSender)
            }
            val result = status.await()
            when (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // The new build replaces this process, so there is nothing left to report.
                PackageInstaller.STATUS_SUCCESS -> awaitCancellation()
                // Backing out of the system screen without the grant leaves the permission missing.
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    if (canInstall()) InstallResult.Aborted else InstallResult.NeedsPermission
                else -> {
                    val message = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    InstallResult.Failed("安装失败" + message?.let { "：$it" }.orEmpty())
                }
            }
        } finally {
            InstallStatusReceiver.waiting.remove(id)
        }
    }

    override fun cleanup(ownCode: Long) = ApkDownload(http).cleanup(dir, ownCode)
}
