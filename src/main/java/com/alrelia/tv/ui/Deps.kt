package com.alrelia.tv.ui

import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.SeenDot
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.home.HomeCache
import com.alrelia.tv.update.UpdateController

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// Dependencies handed to the screens.
class Deps(
    val platform: Platform,
    val netdisk: Netdisk,
    val session: AppSession,
    val store: LocalStore,
    val watch: WatchStore,
    val reportDot: SeenDot,
    val wishDot: SeenDot,
    val homeCache: HomeCache,
    val io: CoroutineDispatcher = Dispatchers.IO,
    // Optional; null when no update handler is supplied.
    val updates: UpdateController? = null,
)
