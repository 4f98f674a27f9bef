/*
 * Signs the session out, then refreshes the view model.
 */
package com.alrelia.tv.ui.account

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.session.AppSession

/** 退出登录，之后刷新 [AccountViewModel]。 */
private suspend fun signOut(session: AppSession, vm: AccountViewModel) {
    // Only ApiError is caught, so any other exception skips refresh() and propagates.
    try {
        session.signOut()
    } catch (e: ApiError) {
        // 忽略 ApiError，无论成败都会刷新
    }
    vm.refresh()
}
