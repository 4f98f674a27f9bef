/*
 * Shows a screen for choosing the default destination folder, driven by DefaultFolderViewModel's
 * state flow. Loading starts once per view model. While the account check runs, fails, or finds no
 * account, a plain status column replaces the browser. Otherwise FolderBrowser shows the path and
 * items and passes navigation, paging, retry and confirm to the view model. The screen closes only
 * when setHere or clearDefault returns true.
 */
package com.alrelia.tv.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.tv.material3.Text

import com.alrelia.tv.core.netdisk.Crumb
import com.alrelia.tv.ui.components.ErrorRetry
import com.alrelia.tv.ui.components.Message
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.transfer.FolderBrowser

/**
 * Joins crumb names with " / ", so crumbs A and B give "A / B", and an empty path gives an empty
 * string.
 */
fun folderText(path: List<Crumb>): String = path.joinToString(" / ") { it.name }

@Composable
fun DefaultFolderScreen(vm: DefaultFolderViewModel, onClose: () -> Unit) {
    val s by vm.state.collectAsState()
    // Keyed on vm, so load runs once per view model instance rather than on every recomposition.
    LaunchedEffect(vm) { vm.load() }
    // Checking is tested before error below, so an earlier error stays hidden while a recheck
    // runs.
    if (s.checking || s.account == null) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
        ) {
            Text("默认转存目录", style = TvText.section)
            // Copying the error into a local val lets the null check in the when branch smart-cast
            // it, which the delegated property does not allow.
            val error = s.error
            when {
                s.checking -> Message("正在读取 115 账号…")
                error != null -> ErrorRetry(error, vm::retry, Modifier, true)
                else -> {
                    Message("请先绑定 115 账号")
                    TvButton("返回", onClose, Modifier.initialFocus())
                }
            }
        }
        return
    }
    // With no saved default, the footer shows a fixed note instead of a folder path.
    val current = s.current?.let(::folderText) ?: "未设置，转存时用上次用的目录"
    FolderBrowser(
        title = "选择默认转存目录：${folderText(s.path)}",
        path = s.path,
        items = s.items,
        loading = s.loading,
        error = s.error,
        primary = "设为默认目录",
        primaryTag = "default-set",
        onPrimary = { if (vm.setHere()) onClose() },
        onOpen = vm::open,
        onUp = { vm.up() },
        onMore = vm::more,
        onRetry = vm::retry,
        subtitle = "当前：$current",
        note = s.notice,
        content = {
            if (s.current != null) TvButton("清除", { if (vm.clearDefault()) onClose() },
                Modifier.testTag("default-clear"))
        },
    )
}
