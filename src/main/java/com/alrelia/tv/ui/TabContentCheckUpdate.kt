/*
 * Suspends until the controller's check call returns, so callers need a coroutine scope.
 */
package com.alrelia.tv.ui

import com.alrelia.tv.update.UpdateController

/** 以 true 调用更新检查。 */
private suspend fun checkUpdate(upgrade: UpdateController) {
    upgrade.check(true)
}
