/*
 * Draws the item at an index as a PlanTile, with focus and test tags from the plan id and a click
 * action from planClickAction.
 */
package com.alrelia.tv.ui.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.alrelia.tv.core.api.Plan
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.upToTab

private class VipItemsIndexedPlanContent(
    private val items: List<Any>,
    private val vm: VipViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-Plan item throws ClassCastException here.
        val plan = items[index] as Plan
        val modifier = Modifier.remembered(vm.focus, "plan-${plan.id}", index == 0)
            .testTag("plan-${plan.id}")
        // Keyed on vm and plan, so recompositions reuse one lambda.
        val onClick = remember(vm, plan) { planClickAction(vm, plan) }
        PlanTile(
            plan = plan,
            onClick = onClick,
            modifier = if (index == 0) modifier.upToTab() else modifier,
        )
    }
}
