/*
 * Checks the X-Device-* and X-App-Version headers. deviceHeaders builds them from raw values, and
 * deviceHeadersOf reads the Android ID from Settings.Secure under Robolectric, falling back to an
 * id kept in a Vault. In both cases the id header is the SHA-256 hex of "atom-tv:" followed by the
 * chosen id.
 */
package com.alrelia.tv.device

import android.content.Context
import android.provider.Settings
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Vault
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceHeadersTest {
    /**
     * Same lowercase two-digit hex the headers use, so the expected ids can be computed here.
     */
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun headersHashTheAndroidIdAndFormEncodeTheDescriptions() {
        // The fallback errors if called, which shows that a present Android ID never reaches it.
        val h = deviceHeaders("abc", "Maker", "TV 1", "14", "0.3.1 beta") { error("fallback must not run") }
        // Spaces become '+', as in form encoding, and the name joins maker and model.
        assertEquals(
            mapOf(
                "X-Device-Id" to sha("atom-tv:abc"), "X-Device-Kind" to "tv", "X-Device-Name" to "Maker+TV+1",
                "X-Device-OS" to "Android+14", "X-App-Version" to "0.3.1+beta",
            ),
            h,
        )
        // a model that already names its maker is not prefixed again
        assertEquals("maker+X1", deviceHeaders("abc", "Maker", "maker X1", "14", "1") { "" }["X-Device-Name"])
    }

    @Test
    fun liveHeadersUseTheAndroidIdOrAStoredUuid() {
        val context: Context = RuntimeEnvironment.getApplication()
        val vault = MapVault()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "aid")
        // With an Android ID present, nothing is written to the vault.
        assertEquals(sha("atom-tv:aid"), deviceHeadersOf(context, vault)["X-Device-Id"])
        assertEquals(emptyMap<String, String>(), vault.map)

        // Without an Android ID an id is minted and stored under platform.device; the second call
        // reads it back, so the header stays the same.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, null)
        val minted = deviceHeadersOf(context, vault)["X-Device-Id"]
        assertEquals(sha("atom-tv:" + vault.map.getValue("platform.device")), minted)
        assertEquals(minted, deviceHeadersOf(context, vault)["X-Device-Id"])

        // a failing vault still yields an id, a fresh one each time
        val broken = object : Vault {
            override fun get(key: String): String? = throw NetdiskException("unreadable")
            override fun set(key: String, value: String?) = error("must not store")
        }
        // get throws and set errors if called, so each call mints an id without storing it, and
        // two calls differ.
        assertNotEquals(deviceHeadersOf(context, broken)["X-Device-Id"], deviceHeadersOf(context, broken)["X-Device-Id"])
    }

    /**
     * In-memory Vault where setting null removes the key, so map shows exactly what was stored.
     */
    private class MapVault : Vault {
        val map = mutableMapOf<String, String>()
        override fun get(key: String) = map[key]
        override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }
}
