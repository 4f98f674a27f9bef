/*
 * Creates the OkHttp client whose TLS trust combines two bundled ISRG roots with, by default, the
 * platform store. Setting systemRoots to false leaves only the bundled roots.
 */
package com.alrelia.tv.net

import android.content.Context
import com.alrelia.tv.R
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.decodeCertificatePem

/**
 * Builds the app's HTTP client.
 *
 * Trust roots = the bundled ISRG Root X1 + X2 certificates, plus the platform
 * trust store when [systemRoots] is true.
 */
fun tvHttpClient(context: Context, systemRoots: Boolean = true): OkHttpClient {
    val hs = HandshakeCertificates.Builder()
    if (systemRoots) hs.addPlatformTrustedCertificates()
    for (raw in listOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2)) {
        // use closes each raw resource once it has been read. A malformed PEM throws here, and
        // client creation fails with it.
        val pem = context.resources.openRawResource(raw).bufferedReader().use { it.readText() }
        hs.addTrustedCertificate(pem.decodeCertificatePem())
    }
    val certs = hs.build()
    return OkHttpClient.Builder()
        .sslSocketFactory(certs.sslSocketFactory(), certs.trustManager)
        .build()
}
