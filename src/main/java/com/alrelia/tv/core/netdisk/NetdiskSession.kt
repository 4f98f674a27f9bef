/*
 * Declares a JSON instance that ignores unknown keys, plus three string constants.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.json.Json

private val stored = Json { ignoreUnknownKeys = true }
private const val SESSION = "netdisk.session"
private const val DEVICE = "device.id"
private const val JOURNAL = "netdisk.journal"
