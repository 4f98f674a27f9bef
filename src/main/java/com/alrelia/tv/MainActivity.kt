/*
 * The one Activity: it hands the process's AppContainer to the root screen as Deps and shows it
 * in the app theme. Animations follow the system: an animator scale of 0 turns them off.
 */
package com.alrelia.tv

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.alrelia.tv.ui.Deps
import com.alrelia.tv.ui.Root
import com.alrelia.tv.ui.theme.AlreliaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = (application as AlreliaApp).container
        val deps = Deps(
            platform = c.platform,
            netdisk = c.netdisk,
            session = c.session,
            store = c.localStore,
            watch = c.watch,
            reportDot = c.reportDot,
            wishDot = c.wishDot,
            homeCache = c.homeCache,
            updates = c.updates,
        )
        val animations = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
        setContent { AlreliaTheme { Root(deps, animations, onExit = ::finish) } }
    }
}
