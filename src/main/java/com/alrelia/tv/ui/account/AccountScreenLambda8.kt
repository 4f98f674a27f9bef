/*
 * Stores every argument of accountScreenContent as a field and replays them on each invoke, so the
 * same composable body can run again with a new Composer.
 */
package com.alrelia.tv.ui.account

import androidx.compose.runtime.Composer

import com.alrelia.tv.session.AppSession

private class AccountScreenLambda8(
    private val model: AccountViewModel,
    private val session: AppSession,
    private val content: Function2<Composer, Int, Unit>,
    private val action3: Function0<Unit>,
    private val action4: Function0<Unit>,
    private val action5: Function0<Unit>,
    private val action6: Function0<Unit>,
    private val action7: Function0<Unit>,
    private val action8: Function0<Unit>,
    private val action9: Function0<Unit>,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val title: String,
    private val active: Boolean,
    private val subtitle: String?,
    private val onDetail: Function0<Unit>?,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured fields pass in declaration order, followed by p1 and p2, so reordering either
     * the fields or the target's parameters would misalign this positional call.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = accountScreenContent(model, session, content, action3, action4, action5, action6, action7, action8, action9, enabled, visible, title, active, subtitle, onDetail, changed, changed1, p1, p2)
}
