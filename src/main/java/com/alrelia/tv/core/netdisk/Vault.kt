/*
 * A string key-value store whose get may return null or throw NetdiskException.
 */
package com.alrelia.tv.core.netdisk

interface Vault {
    @Throws(NetdiskException::class)
    fun get(key: String): String?
    fun set(key: String, value: String?)
}
