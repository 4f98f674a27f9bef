/*
 * Drives linking a netdisk account on a TV screen from three AccountViewModel state flows:
 * profile, binding and notice. On entry it either starts a bind or refreshes, depending on
 * autoStart, and leaving the screen always calls cancelBind. The card picks one state: a QR code
 * while binding is non-null, else the bound profile with switch and unbind buttons, else a prompt
 * to bind. When autoStart is set, a non-null profile calls onDone.
 */
package com.alrelia.tv.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.ui.components.QrImage
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.upToTab
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

@Composable
fun NetdiskScreen(vm: AccountViewModel, autoStart: Boolean, onDone: () -> Unit) {
    val profile by vm.profile.collectAsState()
    val binding by vm.binding.collectAsState()
    val notice by vm.notice.collectAsState()

    // When started for binding, finish as soon as a bound profile shows up.
    LaunchedEffect(profile) { if (autoStart && profile != null) onDone() }
    // Keyed on autoStart, so this runs once on first composition and again only if autoStart
    // changes, not on every profile or binding update.
    LaunchedEffect(autoStart) { if (autoStart) vm.bind() else vm.refresh() }
    // onDispose runs when the screen leaves composition, so cancelBind is called whether or not a
    // bind was started.
    DisposableEffect(vm) { onDispose { vm.cancelBind() } }

    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalArrangement = Arrangement.spacedBy(TvSpace.gapLg),
    ) {
        Text(if (autoStart) "绑定 115 账号" else "115 账号", style = TvText.pageTitle)

        Column(
            modifier = Modifier.width(560.dp)
                .background(TvColor.card, RoundedCornerShape(TvSpace.radius)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("115 网盘", style = TvText.section)
            // The delegated property is copied to a local so the null check smart-casts b. Binding
            // is tested first, so pressing switch account on a bound profile shows the QR code
            // instead.
            val b = binding
            when {
                b != null -> {
                    QrImage(b.qr, size = 300.dp, modifier = Modifier.testTag("netdisk-qr"))
                    Text(b.message, style = TvText.body)
                    TvButton("取消", onClick = vm::cancelBind, modifier = Modifier.initialFocus().upToTab())
                }
                // Bound 115 account.
                profile != null -> {
                    // Delegated properties cannot be smart-cast, so the !! leans on the profile !=
                    // null test of this branch.
                    val p = profile!!
                    // An empty name falls back to a fixed label; the id line below is shown as is.
                    Text(p.name.ifEmpty { "115 用户" }, style = TvText.formTitle)
                    Text("账号 ${p.id}", style = TvText.meta)
                    Row(horizontalArrangement = Arrangement.spacedBy(TvSpace.gap),
                        verticalAlignment = Alignment.Top) {
                        TvButton("切换账号", onClick = vm::bind,
                            modifier = Modifier.initialFocus().upToTab())
                        TvButton("解除绑定", onClick = vm::unbind, modifier = Modifier.upToTab())
                    }
                }
                else -> {
                    Text("绑定 115 账号后即可把资源转存到你的网盘", style = TvText.meta)
                    TvButton("扫码绑定 115", onClick = vm::bind,
                        modifier = Modifier.initialFocus().upToTab())
                }
            }
            // This sits outside the when, so any notice shows beneath whichever of the three
            // states is active.
            notice?.let { Text(it, style = TvText.body.copy(color = TvColor.goldBright)) }
        }
    }
}
