/*
 * Holds one journal result's id, state text and message.
 */
package com.alrelia.tv.core.netdisk

data class JournalResult(val id: String, val state: String, val message: String)
