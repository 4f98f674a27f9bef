/*
 * Renders a TV sign-in page that shows a QR image and a sign-in code from SignInViewModel, then
 * hands off once sign-in completes. The composable collects the view model's state and notice
 * flows. It starts the view model when it enters composition and stops it when it leaves. The
 * right-hand column switches on the current state: reaching Done calls onDone, and Failed offers a
 * retry that calls start again.
 */
package com.alrelia.tv.ui.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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

import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.QrImage
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText

@Composable
fun SignInScreen(vm: SignInViewModel, onDone: () -> Unit) {
    val state by vm.state.collectAsState()
    val notice by vm.notice.collectAsState()
    // Keyed on vm, so a new view model instance stops the old one and starts the new one, and
    // leaving the screen always calls stop.
    DisposableEffect(vm) {
        vm.start()
        onDispose { vm.stop() }
    }
    // Keyed on state, so onDone runs once per change into Done rather than on every recomposition.
    LaunchedEffect(state) { if (state is SignInViewModel.State.Done) onDone() }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(64.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("用阿童木 App 扫码登录", style = TvText.pageTitle)
            // The notice line appears only while notice is non-null.
            notice?.let { Text(it, style = TvText.meta.copy(color = TvColor.ink), modifier = Modifier.testTag("signin-notice")) }
            Text("1. 打开手机上的阿童木 App，进入「我的 → 在电视上登录」", style = TvText.meta.copy(color = TvColor.ink))
            Text("2. 扫描右侧二维码，或输入二维码下方的登录码，再点「授权这台电视」", style = TvText.meta.copy(color = TvColor.ink))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (val s = state) {
                SignInViewModel.State.Starting -> Message("正在获取登录码…")
                is SignInViewModel.State.Showing -> {
                    // An empty qr string skips the image but still shows the code below it.
                    if (s.qr.isNotEmpty()) QrImage(s.qr, 320.dp, modifier = Modifier.testTag("signin-qr"))
                    Text(
                        s.code, style = TvText.code, modifier = Modifier.testTag("signin-code"),
                    )
                    // Splits the countdown into minutes and seconds: 125 seconds left shows as 2
                    // and 5.
                    Text("${s.secondsLeft / 60} 分 ${s.secondsLeft % 60} 秒后更换登录码", style = TvText.meta)
                }
                SignInViewModel.State.Done -> Message("登录成功")
                is SignInViewModel.State.Failed -> ErrorRetry(s.message, onRetry = vm::start, autoFocus = true)
            }
        }
    }
}
