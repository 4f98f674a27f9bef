/*
 * Holds the state and message pair kept for each journal entry.
 */
package com.alrelia.tv.core.netdisk

import kotlinx.serialization.Serializable

@Serializable
data class TransferResult(val state: String, val message: String)
