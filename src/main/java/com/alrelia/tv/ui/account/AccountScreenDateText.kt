/*
 * A singleton adapter that exposes dateText as a Function1 from Long to String.
 */
package com.alrelia.tv.ui.account

import com.alrelia.tv.ui.components.dateText

private object AccountScreenDateText : Function1<Long, String> {
    override fun invoke(p1: Long): String = dateText(p1)
}
