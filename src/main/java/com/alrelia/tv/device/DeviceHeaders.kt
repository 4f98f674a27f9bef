/*
 * Computes the identity headers the platform receives with each request. deviceHeadersOf gathers
 * the android id and the Build fields and hands them to deviceHeaders together with a fallback
 * lambda. deviceHeaders runs that lambda only when the android id is missing, and the lambda reads
 * or mints a uuid in the vault. deviceHeaders then hashes the chosen seed and URL-encodes the
 * descriptive values.
 */
package com.alrelia.tv.device

import com.alrelia.tv.BuildConfig
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.alrelia.tv.core.netdisk.NetdiskException
import com.alrelia.tv.core.netdisk.Vault
import java.security.MessageDigest
import java.util.UUID

/**
 * Builds the per-request `X-Device-*` headers sent to the platform.
 *
 *  - `X-Device-Id`   — 64-char lowercase hex SHA-256 of `atom-tv:` plus the
 *                     android id, or the [fallbackId] when there is none.
 *  - `X-Device-Kind` — `tv`.
 *  - `X-Device-Name` — `Manufacturer Model`, URL-encoded.
 *  - `X-Device-OS`   — `Android <release>`, URL-encoded.
 *  - `X-App-Version` — the app version, URL-encoded.
 */
fun deviceHeaders(
    androidId: String?,
    manufacturer: String,
    model: String,
    release: String,
    version: String,
    fallbackId: () -> String,
): Map<String, String> {
    // An empty android id is treated the same as a null one. fallbackId, and with it any vault
    // access, runs only in that case.
    val seed = if (androidId.isNullOrEmpty()) fallbackId() else androidId
    // When the model already starts with the manufacturer, use the model alone
    // so the maker isn't repeated.
    val name = if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model".trim()
    // An empty manufacturer passes the startsWith check, so the name is just the model. "Maker"
    // with "TV1" gives "Maker TV1", sent as "Maker+TV1".
    return mapOf(
        "X-Device-Id" to "atom-tv:$seed".sha256Hex(),
        "X-Device-Kind" to "tv",
        "X-Device-Name" to name.enc(),
        "X-Device-OS" to "Android $release".enc(),
        "X-App-Version" to version.enc(),
    )
}

/**
 * Builds device headers from the live environment ([Settings] / [Build]).
 * Without an android id the device id falls back to a uuid kept in the vault
 * under [DEVICE_ID_KEY]; if the vault fails, a fresh uuid is used instead.
 */
fun deviceHeadersOf(context: Context, vault: Vault): Map<String, String> =
    deviceHeaders(
        androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: RuntimeException) {
            // A failed lookup becomes null, which sends deviceHeaders down the fallback path.
            null
        },
        manufacturer = Build.MANUFACTURER ?: "",
        model = Build.MODEL ?: "",
        release = Build.VERSION.RELEASE ?: "",
        version = BuildConfig.VERSION_NAME,
        fallbackId = {
            try {
                // The minted uuid is stored before it is returned, so later launches read back the
                // same id.
                vault.get(DEVICE_ID_KEY)
                    ?: UUID.randomUUID().toString().also { vault.set(DEVICE_ID_KEY, it) }
            } catch (e: NetdiskException) {
                // This uuid is never stored, so the device id changes on each fallback while the
                // vault keeps failing.
                UUID.randomUUID().toString()
            }
        },
    )

/** Vault key for the minted device id. */
private const val DEVICE_ID_KEY = "platform.device"

/**
 * Uses form encoding: spaces become "+", so "Android 13" is sent as "Android+13".
 */
private fun String.enc(): String = java.net.URLEncoder.encode(this, "UTF-8")

/**
 * Each of the 32 digest bytes is formatted as two lowercase hex digits, with negative bytes shown
 * unsigned (-1 gives "ff"). That makes 64 characters.
 */
private fun String.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
