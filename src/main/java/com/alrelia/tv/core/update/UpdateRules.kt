/*
 * Pure rules for the update flow: choosing the update state from release data, formatting sizes,
 * the space requirement, building the download URL, and timing re-checks.
 */
@file:JvmName("UpdateRulesKt")

package com.alrelia.tv.core.update

import com.alrelia.tv.core.api.AppReleaseInfo
import java.util.Locale

/** Re-check at most every six hours. */
const val RECHECK_MS = 6L * 60L * 60L * 1000L

/**
 * Letters, digits, dot, underscore and hyphen are allowed in the name, so a name such as ..apk
 * still matches and needs the separate check below.
 */
private val FILE_PATH = Regex("""/api/v1/app/files/[A-Za-z0-9._-]+\.apk""")

/**
 * Maps release metadata against the running version code [own]. A build below
 * the minimum version code must update.
 */
fun updateState(own: Long, info: AppReleaseInfo, skipped: Long): UpdateState {
    val latest = info.latest
    // A non-positive own code yields None, so no update is shown.
    if (latest == null || own <= 0 || latest.versionCode <= own) return UpdateState.None
    if (own < info.minVersionCode) return UpdateState.Forced(latest)
    // With latest 15 and skipped 15 the result is Optional with prompt false; any other skipped
    // value gives true.
    return UpdateState.Optional(latest, prompt = skipped != latest.versionCode)
}

/** One decimal place, binary megabytes, with the `.` separator. */
fun mbText(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

/** Headroom rule: the request is rejected when free space is below `3 × size`,
 * so report the rounded-up ceiling megabytes the user actually needs. */
fun spaceNeededMb(size: Long): Long {
    val mb = 1_048_576L
    // Rounds up: a 10 MiB package gives exactly 30, while a 1-byte package gives 1.
    return (size * 3L + mb - 1) / mb
}

/**
 * Joins [base] and [path]. Only a path of the exact
 * `/api/v1/app/files/<name>.apk` shape without `..` is accepted.
 */
fun downloadUrl(base: String, path: String): String {
    if (!FILE_PATH.matches(path) || path.contains("..")) {
        throw UpdateError("下载地址无效")
    }
    // One trailing slash is removed so the join does not produce a double slash.
    return base.removeSuffix("/") + path
}

/** Whether enough time passed since the last check to re-query. */
fun recheckDue(lastCheckedAt: Long, now: Long): Boolean =
    now - lastCheckedAt >= RECHECK_MS
