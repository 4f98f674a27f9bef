/*
 * Holds one Home per kind string in memory, shared safely across threads; a later put replaces the
 * earlier entry.
 */
package com.alrelia.tv.ui.home

import com.alrelia.tv.core.api.Home
import java.util.concurrent.ConcurrentHashMap

/**
 * Home 内存缓存（按 kind key）。
 */
class HomeCache {
    private val homes = ConcurrentHashMap<String, Home>()

    /**
     * Returns null until a Home has been put for this kind.
     */
    operator fun get(kind: String): Home? = homes[kind]
    fun put(kind: String, home: Home) { homes[kind] = home }
    operator fun set(kind: String, home: Home) = put(kind, home)
}
