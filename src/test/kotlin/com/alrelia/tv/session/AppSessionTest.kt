/*
 * AppSession's rules against the stand-in server, through the app's own clients: adopting a sign-in
 * (even when the old drive login can't be cleared), a session the server ends, and signing out (the
 * drive login and the tokens go, even when the server cannot be reached).
 */
package com.alrelia.tv.session

import com.alrelia.tv.core.api.AlreliaApi
import com.alrelia.tv.core.api.ApiClient
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.TokenStore
import com.alrelia.tv.core.netdisk.Netdisk115
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.NetdiskSession
import com.alrelia.tv.core.netdisk.Vault
import com.alrelia.tv.stubs.StubServer
import java.net.URL
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppSessionTest {
    private val server = StubServer.start()
    private val store = object : TokenStore {
        var token: String? = null
        override suspend fun get() = token
        override suspend fun set(value: String?) { token = value }
    }
    private val api = AlreliaApi(ApiClient(server.apiUrl, store))
    private val drive = NetdiskSession(Netdisk115(baseOverride = server.driveUrl.toHttpUrl(), pageDelayMillis = 0), object : Vault {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }, settleMillis = 0)
    private val session = AppSession(api, drive)

    @After fun stop() = server.close()

    /** Binds the drive the way a phone would: open the QR's URL, then poll. */
    private suspend fun bindDrive() {
        URL(drive.startQr()).readText()
        drive.pollQr()
        assertNotNull(drive.account())
    }

    @Test fun adoptStoresTheTokensShowsTheAccountAndForgetsTheOldDrive() = runBlocking {
        bindDrive()
        val login = api.startTvLogin()
        URL(login.qr + "?email=tv@stand-in.test").readText()
        session.adopt(api.pollTvLogin(login.deviceCode).tokens()!!)
        assertEquals("tv@stand-in.test", session.session.value!!.user.email)
        assertNotNull(store.token)
        assertNull(drive.account())

        // A drive login the device fails to clear does not stop the sign-in, as signOut treats it.
        val stuck = NetdiskSession(Netdisk115(baseOverride = server.driveUrl.toHttpUrl(), pageDelayMillis = 0), object : Vault {
            override fun get(key: String): String? = null
            override fun set(key: String, value: String?) = throw NetdiskException("本机加密存储写入失败")
        }, settleMillis = 0)
        val next = api.startTvLogin()
        URL(next.qr + "?email=tv2@stand-in.test").readText()
        val switched = AppSession(api, stuck)
        switched.adopt(api.pollTvLogin(next.deviceCode).tokens()!!)
        assertEquals("tv2@stand-in.test", switched.session.value!!.user.email)
    }

    @Test fun aSessionTheServerEndsLeavesItsNoticeAndOneExpiry() = runBlocking {
        val seed = server.newAccount()
        store.token = seed.refreshToken
        session.reload()
        assertEquals(seed.email, session.session.value!!.user.email)
        server.revokeSessions(seed.userId)
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(5_000) { session.expired.first() } }
        session.reload()
        assertNotNull(expired.await())
        assertNull(session.session.value)
        assertEquals("这台电视已被移出账号，请重新登录", session.notice.value)
        assertNull(store.token)
        // A refused token with no session and no notice ends nothing that was shown: no event.
        val quiet = AppSession(AlreliaApi(ApiClient(server.apiUrl, store.also { it.token = "unknown" })))
        val none = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(500) { quiet.expired.first() } }
        quiet.reload()
        assertNull(none.await())
        assertNull(quiet.notice.value)
    }

    @Test fun signOutClearsTheDriveAndTokensEvenWhenTheServerIsGone() = runBlocking {
        store.token = server.newAccount().refreshToken
        session.reload()
        bindDrive()
        session.signOut()
        assertNull(session.session.value)
        assertNull(store.token)
        assertNull(drive.account())

        store.token = server.newAccount().refreshToken
        session.reload()
        bindDrive()
        server.close()
        val failed = try { session.signOut(); null } catch (e: ApiError) { e }
        assertNotNull(failed)
        assertTrue(session.session.value == null && store.token == null && drive.account() == null)
    }
}
