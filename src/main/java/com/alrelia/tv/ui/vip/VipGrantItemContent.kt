/*
 * Shows one VipGrant as a single meta-styled line joining plan name, day count, start and end
 * dates, and a status suffix.
 */
package com.alrelia.tv.ui.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.VipGrant
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.theme.TvText

private class VipGrantItemContent(
    private val items: List<Any>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item is not a VipGrant.
        val grant = items[index] as VipGrant
        // Status suffix for refunded or revoked grants
        val suffix = when {
            // Refunded wins when a grant is both refunded and revoked.
            grant.refunded -> " · 已退款"
            grant.revoked -> " · 已撤销"
            else -> ""
        }
        Text(
            "${grant.planName} · ${grant.days} 天 · ${dateText(grant.startsAt)} 至 ${dateText(grant.endsAt)}$suffix",
            style = TvText.meta,
        )
    }
}
