/*
 * Suspending contract to read and write one nullable token string.
 */
package com.alrelia.tv.core.api

/** Interface for storing and reading the token. */
interface TokenStore {
    suspend fun get(): String?
    suspend fun set(value: String?)
}
