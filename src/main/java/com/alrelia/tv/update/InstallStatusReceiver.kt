/*
 * Receives the PackageInstaller status for an update session. A request for the user's
 * confirmation opens the system screen; any final status is handed to the install waiting on that
 * session.
 */
package com.alrelia.tv.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        waiting.remove(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1))?.complete(intent)
    }

    companion object {
        /** Installs waiting for their final status, by session id. */
        internal val waiting = ConcurrentHashMap<Int, CompletableDeferred<Intent>>()
    }
}
