/*
 * Gives each opened page its own ViewModel store, cleared separately from others.
 */
package com.alrelia.tv.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import java.util.UUID

// One page instance with its own unique key and ViewModel store.
internal class Entry(val page: Page) : ViewModelStoreOwner {
    /**
     * Random per instance, so two entries for equal pages still get distinct keys.
     */
    val key = "page-${UUID.randomUUID()}"
    override val viewModelStore = ViewModelStore()

    /** Clears the view models this page holds. */
    fun clear() = viewModelStore.clear()
}
