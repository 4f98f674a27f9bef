/*
 * Builds the app's object graph on demand. Each lazy property creates its dependencies on first
 * access, so reading platform also builds http and files. Default lazy is synchronized, so
 * concurrent readers still get a single instance. The sealed files store is shared by the token
 * store, the device-id vault, the netdisk session and the local store. appScope is shared by the
 * watch ledger, both seen dots and the update controller.
 */
package com.alrelia.tv.di

import android.content.Context
import com.alrelia.tv.BuildConfig
import com.alrelia.tv.core.api.ApiClient
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.AlreliaApi
import com.alrelia.tv.core.netdisk.Netdisk
import com.alrelia.tv.core.netdisk.Netdisk115
import com.alrelia.tv.core.netdisk.NetdiskSession
import com.alrelia.tv.device.deviceHeadersOf
import com.alrelia.tv.net.tvHttpClient
import com.alrelia.tv.secure.SealedFiles
import com.alrelia.tv.secure.SealedTokenStore
import com.alrelia.tv.secure.keystoreSealer
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.session.SeenDot
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.signing.SigningKey
import com.alrelia.tv.store.LocalStore
import com.alrelia.tv.ui.home.HomeCache
import com.alrelia.tv.update.UpdateController
import com.alrelia.tv.update.Updater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Hand-rolled dependency graph (no DI framework). Exactly one of each
 * dependency, lazily built, living as long as the container.
 *
 * [apiUrl] is the platform base; [netdiskBase], when set, replaces the 115 hosts' scheme, host and
 * port.
 */
class AppContainer(
    context: Context,
    private val apiUrl: String = BuildConfig.API_URL,
    private val netdiskBase: HttpUrl? = null,
) {
    /**
     * Keeping only the application context means an Activity passed in is not held for the
     * container's lifetime.
     */
    private val app: Context = context.applicationContext

    /**
     * The single client, with its trust roots, is shared by ApiClient, Netdisk115 and Updater.
     */
    val http: OkHttpClient by lazy { tvHttpClient(app) }

    /** File-backed sealed store under `filesDir/secure`. */
    private val files: SealedFiles by lazy {
        // The sealer is created once, on the first use of files, and reused for every read and
        // write in the secure directory.
        val sealer = keystoreSealer()
        SealedFiles(File(app.filesDir, "secure"), sealer)
    }

    // -- Platform (core/api) --------------------------------------------------

    val platform: Platform by lazy {
        // The platform session tokens are kept in the sealed store.
        val tokenStore = SealedTokenStore(files)
        // deviceHeadersOf runs once here, so the header map, including the hashed id and any vault
        // access, stays fixed for this client's life. files serves as the vault.
        val api = ApiClient(
            base = apiUrl,
            store = tokenStore,
            http = http,
            // Per-install X-Device-* headers — see com.alrelia.tv.device.
            deviceHeaders = deviceHeadersOf(app, files),
            signer = SigningKey.signer(),
        )
        // Callers see only the AlreliaApi wrapper, typed as Platform, and never the raw ApiClient.
        AlreliaApi(api)
    }

    // -- Netdisk (core/netdisk) -----------------------------------------------

    val netdisk: Netdisk by lazy { NetdiskSession(Netdisk115(baseOverride = netdiskBase, http = http), files) }

    /** Session hub over the platform and the netdisk. */
    val session: AppSession by lazy { AppSession(platform, netdisk) }

    /**
     * Container-lifetime scope backing the cross-screen stores ([watch], [reportDot],
     * [wishDot], [updates]). SupervisorJob: a single failing child can't cancel the rest.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** On-device store for local app state, kept in the sealed [files]. */
    val localStore: LocalStore by lazy { LocalStore(files) }

    /** The watch ledger. */
    val watch: WatchStore by lazy { WatchStore(platform, session, appScope) }

    /** "Unseen reports" dot — see [SeenDot]. */
    val reportDot: SeenDot by lazy { SeenDot.reports(session, localStore, appScope, Dispatchers.IO) }

    /** "Unseen wishes" dot — see [SeenDot]. */
    val wishDot: SeenDot by lazy { SeenDot.wishes(session, localStore, appScope, Dispatchers.IO) }

    /** The cache backing the browse screens. */
    val homeCache: HomeCache by lazy { HomeCache() }

    /** Self-update controller. */
    val updates: UpdateController by lazy {
        // Reuses the platform base URL and the shared http client. Its state goes to localStore
        // and its work runs in appScope.
        UpdateController(
            platform,
            Updater(app, http, apiUrl),
            localStore,
            BuildConfig.VERSION_CODE.toLong(),
            appScope,
        )
    }
}
