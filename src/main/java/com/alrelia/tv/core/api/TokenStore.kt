/*
 * Suspending contract to read and write one nullable token string.
 */
package com.alrelia.tv.core.api

/** Interfaz para guardar y leer el token. */
interface TokenStore {
    suspend fun get(): String?
    suspend fun set(value: String?)
}
