/*
 * WatchStore's rules against the stand-in: an optimistic add or remove is rolled back when the
 * server refuses it, and a full watchlist gets its own reason.
 */
package com.alrelia.tv.session

import com.alrelia.tv.core.api.AlreliaApi
import com.alrelia.tv.core.api.ApiClient
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.TokenStore
import com.alrelia.tv.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class WatchStoreTest {
    private val server = StubServer.start()

    private class Store(var token: String?) : TokenStore {
        override suspend fun get() = token
        override suspend fun set(value: String?) { token = value }
    }

    private fun media(id: String) = Media(id = id, kind = "movie", title = id)

    /** A signed-in store over the app's own client. */
    private fun store(): WatchStore = runBlocking {
        val api = AlreliaApi(ApiClient(server.apiUrl, Store(server.newAccount().refreshToken)))
        val session = AppSession(api).apply { reload() }
        WatchStore(api, session, CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))
    }

    private fun WatchStore.ids() = list.value!!.items.map { it.media.id }

    @After fun stop() = server.close()

    @Test fun aRefusedAddIsTakenBackWithTheFullListReason() = runBlocking {
        val watch = store()
        server.watchlistLimit = 1
        assertEquals(WatchToggle.Added(false, 0), watch.toggle(media("m1")))
        assertEquals(WatchToggle.Failed("想看最多收藏 500 部"), watch.toggle(media("m2")))
        assertEquals(listOf("m1"), watch.ids())
    }

    @Test fun aRefusedRemoveIsPutBackWhereItWas() = runBlocking {
        val watch = store()
        for (id in listOf("m1", "m2", "m3")) watch.toggle(media(id))
        watch.refresh()
        server.refuseRemoval("m2")
        assertEquals(WatchToggle.Failed("操作失败，请重试"), watch.toggle(media("m2")))
        assertEquals(listOf("m3", "m2", "m1"), watch.ids())
    }
}
