/*
 * Turns a byte count into text. Zero gives an empty string, and 1 GiB or more gives one decimal
 * GB. Anything smaller gives whole MB with a floor of 1, so 500 bytes shows "1 MB".
 */
package com.alrelia.tv.core.display

import java.util.Locale
import kotlin.math.roundToLong

internal fun bytesText(bytes: Long): String {
    if (bytes == 0L) return ""
    val gb = bytes / (1024.0 * 1024 * 1024)
    return if (gb >= 1) "%.1f GB".format(Locale.ROOT, gb)
    else "${(bytes / (1024.0 * 1024)).roundToLong().coerceAtLeast(1)} MB"
}
