/*
 * Implementations download a release to a File, reporting received and total bytes, then install
 * that file under a version code and return an InstallResult; free space and install permission
 * can be queried beforehand.
 */
package com.alrelia.tv.update

import com.alrelia.tv.core.api.AppRelease
import java.io.File

/**
 * The platform edge of a self-update: downloading an APK and handing it to the installer.
 */
interface Installer {
    /** Fetch [release]'s APK, reporting progress as it arrives. */
    suspend fun download(release: AppRelease, onProgress: (received: Long, total: Long) -> Unit): File

    /** Free bytes on the volume the APK is fetched to. */
    fun freeBytes(): Long

    /** Whether the OS will allow this app to install packages right now. */
    fun canInstall(): Boolean

    /** Open the OS screen for [canInstall]. Returns false if there is none to open. */
    fun openSettings(): Boolean

    /** Install [file] as [versionCode] and report how it went. */
    suspend fun install(file: File, versionCode: Long): InstallResult

    /**
     * Unlike download and install this is not a suspend function, so it runs on the caller's
     * thread.
     */
    fun cleanup(ownCode: Long)
}
