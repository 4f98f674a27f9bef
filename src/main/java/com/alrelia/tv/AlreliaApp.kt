/*
 * The application: it holds the one AppContainer of the process, built on first use. The platform
 * and drive addresses can be pointed elsewhere through the JVM system properties alrelia.api.url
 * and alrelia.netdisk.url (the stand-in server uses them); on a device neither is set.
 */
package com.alrelia.tv

import android.app.Application
import com.alrelia.tv.di.AppContainer
import okhttp3.HttpUrl.Companion.toHttpUrl

class AlreliaApp : Application() {
    val container: AppContainer by lazy {
        AppContainer(
            this,
            apiUrl = System.getProperty("alrelia.api.url") ?: BuildConfig.API_URL,
            netdiskBase = System.getProperty("alrelia.netdisk.url")?.toHttpUrl(),
        )
    }
}
