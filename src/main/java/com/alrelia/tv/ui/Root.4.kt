/*
 * Renders the current full-screen page: PageContent switches on the Page variant, builds that
 * page's ViewModel from shared Deps through a remembered factory, and passes it, the image URL
 * resolver and Nav callbacks to the matching screen. Page arguments such as ids or a detail reach
 * the ViewModel constructor inside the factory. observeTabStop ties UpdateController.mineLeft to
 * lifecycle stop and to leaving composition.
 */
package com.alrelia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.alrelia.tv.ui.account.AccountViewModel
import com.alrelia.tv.ui.account.DefaultFolderScreen
import com.alrelia.tv.ui.account.DefaultFolderViewModel
import com.alrelia.tv.ui.account.NetdiskScreen
import com.alrelia.tv.ui.detail.DetailScreen
import com.alrelia.tv.ui.detail.DetailViewModel
import com.alrelia.tv.ui.person.PersonScreen
import com.alrelia.tv.ui.person.PersonViewModel
import com.alrelia.tv.ui.records.RecordsScreen
import com.alrelia.tv.ui.records.RecordsViewModel
import com.alrelia.tv.ui.reports.ReportsScreen
import com.alrelia.tv.ui.reports.ReportsViewModel
import com.alrelia.tv.ui.signin.SignInScreen
import com.alrelia.tv.ui.signin.SignInViewModel
import com.alrelia.tv.ui.transfer.TransferScreen
import com.alrelia.tv.ui.transfer.TransferViewModel
import com.alrelia.tv.ui.vip.VipScreen
import com.alrelia.tv.ui.vip.VipViewModel
import com.alrelia.tv.ui.wishes.WishesScreen
import com.alrelia.tv.ui.wishes.WishesViewModel
import com.alrelia.tv.update.UpdateController

/** 生命周期进入 ON_STOP 时调用 controller.mineLeft()；离开组合时移除观察者。 */
private fun DisposableEffectScope.observeTabStop(
    lifecycle: Lifecycle,
    controller: UpdateController
): DisposableEffectResult {
    // The observer is notified of every lifecycle event but acts only on ON_STOP, so mineLeft runs
    // each time the owner stops.
    val obs = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) controller.mineLeft()
    }
    lifecycle.addObserver(obs)
    // Disposal detaches the observer so a departed composable no longer reacts, and calls mineLeft
    // once more; a stop followed by disposal therefore calls it twice.
    return onDispose {
        lifecycle.removeObserver(obs)
        controller.mineLeft()
    }
}

/** 将当前页渲染为全屏页面。 */
@Composable
internal fun PageContent(page: Page, deps: Deps, vipActive: Boolean, nav: Nav) {
    // One bound reference to deps.platform.imageUrl is handed to every screen that shows images,
    // so they all resolve URLs the same way.
    val url = deps.platform::imageUrl
    when (page) {
        is Page.Detail -> {
            // page 入 remember 的 key：页面变化时换新工厂。
            val vm = viewModel<DetailViewModel>(factory = remember(deps, page) {
                viewModelFactory { initializer { DetailViewModel(deps.platform, deps.session, deps.watch, page.id) } }
            })
            DetailScreen(
                vm, url, vipActive,
                { d, ep, ss -> nav.open(Page.Transfer(d, ep, ss)) },
                { nav.open(Page.Person(it)) },
                { nav.open(Page.Detail(it)) },
                nav.library,
                nav.signIn,
                { nav.open(Page.Vip) }
            )
        }
        is Page.Person -> {
            // The remember key includes page, so opening another person gives a factory that
            // captures the new page.id.
            val vm = viewModel<PersonViewModel>(factory = remember(deps, page) {
                viewModelFactory { initializer { PersonViewModel(deps.platform, page.id) } }
            })
            PersonScreen(vm, url, { nav.open(Page.Detail(it.id)) })
        }
        is Page.Transfer -> {
            // The factory captures the page's detail, resource and season, and page is in the
            // remember key for the same reason as Detail.
            val vm = viewModel<TransferViewModel>(factory = remember(deps, page) {
                viewModelFactory {
                    initializer { TransferViewModel(deps.platform, deps.netdisk, deps.session, deps.store, page.detail, page.resource, page.season) }
                }
            })
            // openDrive closes this page before opening Records with its default arguments, while
            // openRecord opens Records for the given id without closing; manageNetdisk opens
            // Netdisk with autoStart set to true.
            TransferScreen(vm, url, signIn = nav.signIn, buyVip = { nav.open(Page.Vip) }, manageNetdisk = { nav.open(Page.Netdisk(autoStart = true)) }, openDrive = { nav.close(); nav.open(Page.Records()) }, openRecord = { nav.open(Page.Records(it)) }, back = nav.close)
        }
        is Page.Records -> {
            // Keyed on deps only, because reportId goes to RecordsScreen rather than into the
            // ViewModel.
            val vm = viewModel<RecordsViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { RecordsViewModel(deps.platform, deps.netdisk, deps.session, deps.store, deps.io) } }
            })
            RecordsScreen(vm, url, page.reportId, nav.signIn)
        }
        // Reports, Wishes, Vip, SignIn and DefaultFolder match without is, so each is a single
        // object with no arguments and its factory depends only on deps.
        Page.Reports -> {
            val vm = viewModel<ReportsViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { ReportsViewModel(deps.platform, deps.session, deps.reportDot) } }
            })
            ReportsScreen(vm, url, { nav.open(Page.Detail(it)) }, nav.signIn)
        }
        Page.Wishes -> {
            val vm = viewModel<WishesViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { WishesViewModel(deps.platform, deps.session, deps.wishDot) } }
            })
            // WishesScreen takes deps.session directly as well as through its ViewModel.
            WishesScreen(vm, deps.session, url, { nav.open(Page.Detail(it)) }, nav.signIn, { nav.open(Page.Vip) })
        }
        Page.Vip -> {
            val vm = viewModel<VipViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { VipViewModel(deps.platform, deps.session) } }
            })
            VipScreen(vm, deps.session, nav.signIn)
        }
        Page.SignIn -> {
            val vm = viewModel<SignInViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { SignInViewModel(deps.platform, deps.session) } }
            })
            // nav.close is the screen's only exit, so sign-in returns to whichever page opened it.
            SignInScreen(vm, nav.close)
        }
        Page.DefaultFolder -> {
            val vm = viewModel<DefaultFolderViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { DefaultFolderViewModel(deps.netdisk, deps.store) } }
            })
            DefaultFolderScreen(vm, nav.close)
        }
        is Page.Netdisk -> {
            // autoStart is passed to NetdiskScreen rather than into the ViewModel, which is why
            // the factory is keyed on deps only.
            val vm = viewModel<AccountViewModel>(factory = remember(deps) {
                viewModelFactory { initializer { AccountViewModel(deps.platform, deps.netdisk, deps.session, deps.store) } }
            })
            NetdiskScreen(vm, page.autoStart, nav.close)
        }
    }
}
