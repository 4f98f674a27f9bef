/*
 * The app's own clients (AlreliaApi over ApiClient, NetdiskSession over Netdisk115) against the
 * stand-in server in stubs/host: token refresh and replay, error codes, sign-out on a refused
 * refresh, plan validation, and a whole transfer into a drive folder.
 */
package com.alrelia.tv.core.api

import com.alrelia.tv.core.netdisk.Netdisk115
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.NetdiskSession
import com.alrelia.tv.core.netdisk.Vault
import com.alrelia.tv.stubs.StubServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class StandInTest {
    /**
     * JUnit builds a fresh instance per test method, so each test gets its own stub server, closed
     * in stop().
     */
    private val server = StubServer.start()

    /**
     * Mutable token holder, so a test can read back what the client stored or cleared.
     */
    private class Store(var token: String?) : TokenStore {
        override suspend fun get() = token
        override suspend fun set(value: String?) { token = value }
    }

    /**
     * Setting null removes the key, so get() then returns null.
     */
    private class MapVault : Vault {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }

    /**
     * A fresh ApiClient per call, sharing only the given store.
     */
    private fun api(store: Store) = AlreliaApi(ApiClient(server.apiUrl, store))

    /**
     * Zero page delay and settle time keep drive calls from sleeping during the test.
     */
    private fun drive() = NetdiskSession(Netdisk115(baseOverride = server.driveUrl.toHttpUrl(), pageDelayMillis = 0), MapVault(), settleMillis = 0)

    /** Signs the drive in the way a phone would: open the QR's URL, then poll once. */
    private suspend fun signIn(drive: NetdiskSession): String {
        URL(drive.startQr()).readText()
        // !! fails the test if one poll after the QR URL was fetched does not yield an account.
        return drive.pollQr().account!!.id
    }

    /**
     * Returns the ApiError the block throws. A normal return becomes an AssertionError, and other
     * exceptions propagate unchanged.
     */
    private suspend fun error(block: suspend () -> Any?): ApiError {
        try { block() } catch (e: ApiError) { return e }
        throw AssertionError("expected an ApiError")
    }

    @After fun stop() = server.close()

    @Test fun coldStartRefreshesOnTheFirst401AndReplays() = runBlocking {
        val seed = server.newAccount()
        // The store holds only the seed refresh token, so the first call must refresh before it
        // can succeed.
        val store = Store(seed.refreshToken)
        assertEquals(seed.userId, api(store).session().user.id)
        // After the replay the store holds a different token, showing the client wrote the
        // refreshed one back.
        assertNotEquals(seed.refreshToken, store.token)
    }

    @Test fun errorRepliesMapToApiErrorCodes() = runBlocking {
        val api = api(Store(server.newAccount().refreshToken))
        // An account without VIP days is refused contents.
        assertEquals("vip_required", error { api.versionContents("res-m2-1080") }.code)
        val vip = api(Store(server.newAccount(vipDays = 30).refreshToken))
        // A limit of 1 lets the first contents call through, and the second is refused with 429.
        server.contentsLimit = 1
        vip.versionContents("res-m2-1080")
        assertEquals(429 to "contents_limit", error { vip.versionContents("res-t2-4k") }.let { it.status to it.code })
        // Same pattern for the watchlist: one add fits, the next gets 409.
        server.watchlistLimit = 1
        vip.addWatch("m1")
        assertEquals(409 to "watchlist_full", error { vip.addWatch("m2") }.let { it.status to it.code })
    }

    @Test fun aRefusedRefreshClearsTheTokens() = runBlocking {
        // The stub does not know this refresh token, so the refresh fails with 401 and the store
        // is cleared to null.
        val store = Store("no-such-refresh-token")
        assertEquals(401, error { api(store).session() }.status)
        assertNull(store.token)
    }

    @Test fun aPlanThatFailsValidationIsRefused() = runBlocking {
        val api = api(Store(server.newAccount(vipDays = 30).refreshToken))
        val drive = drive()
        val account = signIn(drive)
        // The first entry that is not a directory.
        val file = api.resourceFiles("res-m2-1080").items.first { !it.isDir }
        val plan = api.prepareTransfer("res-m2-1080", account, "0", listOf(file.id), "k1")
        try {
            // The plan is copied with expiresAt set to createdAt + 7200 s. transfer must throw
            // NetdiskException, otherwise fail() ends the test.
            drive.transfer(plan.copy(expiresAt = plan.createdAt + 7200), listOf(file.id))
            fail("a plan expiring in two hours passed")
        } catch (_: NetdiskException) {}
        // The refused plan left no file of that name in folder "0".
        assertTrue(server.driveNames(account, "0").none { it == file.name })
    }

    @Test fun aWholeTransferLandsTheFilesInTheChosenFolder() = runBlocking {
        val api = api(Store(server.newAccount(vipDays = 30).refreshToken))
        val drive = drive()
        val account = signIn(drive)
        // Picks the folder by name from the first page of the root folder "0".
        val folder = drive.directories("0", 0).items.first { it.name == "电影" }
        // Only the subtitle files are transferred.
        val files = api.resourceFiles("res-m1-dv").items.filter { it.name.endsWith(".srt") }
        val plan = api.prepareTransfer("res-m1-dv", account, folder.id, files.map { it.id }, "k2")
        val result = drive.transfer(plan, files.map { it.id })
        // Reports the drive's outcome back to the API, so transfers() below reflects it.
        api.reportResult(plan.id, result.state, result.message)
        assertEquals("SUBMITTED", result.state)
        // The folder lists exactly the chosen files, in the order they were requested.
        assertEquals(files.map { it.name }, server.driveNames(account, folder.id))
        assertEquals("SUBMITTED", api.transfers().single().state)
    }
}
