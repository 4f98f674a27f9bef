/*
 * Turns a key function of index and item into a lookup by index alone, which fails if the index is
 * out of range.
 */
package com.alrelia.tv.ui.detail

internal fun <T> ItemsIndexedKey(key: (Int, T) -> Any, items: List<T>): (Int) -> Any? = { key(it, items[it]) }
