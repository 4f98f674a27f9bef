/*
 * Keeps the platform refresh token in the sealed files under its own key, reading and writing on
 * the IO dispatcher.
 */
package com.alrelia.tv.secure

import com.alrelia.tv.core.api.TokenStore
import com.alrelia.tv.core.netdisk.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vault key of the refresh token; no other store writes under auth.*. */
private const val REFRESH_KEY = "auth.refresh"

class SealedTokenStore(private val files: Vault) : TokenStore {
    override suspend fun get(): String? = withContext(Dispatchers.IO) { files.get(REFRESH_KEY) }

    /** Null deletes the stored token. */
    override suspend fun set(value: String?) = withContext(Dispatchers.IO) { files.set(REFRESH_KEY, value) }
}
