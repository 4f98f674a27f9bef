/*
 * Runs one OkHttp call from a coroutine. The call is enqueued, so it and block run on OkHttp's
 * threads, never the caller's; cancelling the coroutine cancels the call. A transport failure
 * arrives as its IOException, the response is closed once block returns, and whatever block
 * throws reaches the caller.
 */
package com.alrelia.tv.core

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Sends [request] and hands the response to [block], closing it afterwards. */
suspend fun <T> OkHttpClient.exchange(request: Request, block: (Response) -> T): T {
    val call = newCall(request)
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching keeps block's own exception, which resumeWith rethrows to the caller.
                continuation.resumeWith(runCatching { response.use(block) })
            }
        })
    }
}

/** The same exchange with the client passed first; the JVM name keeps it from the extension's. */
@JvmName("exchangeWith")
suspend fun <T> exchange(client: OkHttpClient, request: Request, block: (Response) -> T): T =
    client.exchange(request, block)
