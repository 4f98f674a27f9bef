/*
 * Renders the VIP screen as two columns. The left lazy list shows the sign-in status, redemption
 * usage, any load error with a retry button, and then either a sign-in button or the plans plus
 * the activation-code form, followed by open orders and grants. The right column is a payment
 * panel driven by the `vm.pay` state. Every view model flow is collected as Compose state, and
 * each tap calls back into the view model (buy, payWith, closePay, activate, queryOrder). Loading
 * reruns whenever the session changes, and polling stops when the screen leaves composition.
 */
package com.alrelia.tv.ui.vip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.alrelia.tv.core.api.Order
import com.alrelia.tv.core.api.Plan
import com.alrelia.tv.core.display.contentsLimitLine
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.QrImage
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvTextField
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.components.initialFocus
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember
import com.alrelia.tv.core.api.VipGrant
import com.alrelia.tv.ui.components.upToTab
import kotlinx.coroutines.Dispatchers

/**
 * VIP 中心：计划 → 选择支付方式（微信/支付宝）→ 二维码 → 取消/查询结果；
 * 已登录时另提供激活码兑换。
 */
@Composable
fun VipScreen(vm: VipViewModel, session: AppSession, onSignIn: () -> Unit) {
    // A null session means signed out. It decides the status text and which list branch is shown,
    // and it is the key that restarts `load`.
    val signedIn by session.session.collectAsState()
    val plans by vm.plans.collectAsState()
    val ledger by vm.ledger.collectAsState()
    val openOrders by vm.openOrders.collectAsState()
    val pay by vm.pay.collectAsState()
    val notice by vm.notice.collectAsState()
    val loadError by vm.loadError.collectAsState()

    // 登录态变化时重新加载。
    LaunchedEffect(signedIn) { vm.load() }
    // 离开页面时停止轮询。
    DisposableEffect(vm) { onDispose { vm.stopPolling() } }

    // The left list takes all remaining width through `weight(1f)`, while the payment panel keeps
    // a fixed 420.dp.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = TvSpace.safeH, vertical = TvSpace.safeV),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // `focusRestorer` sends focus back to the last focused item when focus re-enters the list,
        // instead of the first item.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
        ) {
            // Every item has a stable key, so items keep their identity and focus when sections
            // such as usage or error appear or vanish.
            item(key = "status") {
                Text(if (signedIn == null) "未登录" else "已登录", style = TvText.formTitle)
            }
            // 时间按 epoch 秒传入。
            redemptionLine(ledger?.redemption, System.currentTimeMillis() / 1000L)
                ?.let { line -> item(key = "usage") { Text(line, style = TvText.meta) } }
            // The error item exists only while `loadError` is non-null. Retry calls the same
            // `load` that a session change triggers.
            loadError?.let { error ->
                item(key = "error") {
                    Column(verticalArrangement = Arrangement.spacedBy(TvSpace.gap)) {
                        Text(error, style = TvText.body)
                        TvButton(text = "重试", onClick = { vm.load() })
                    }
                }
            }
            // When signed out, only the sign-in button is shown; plans and the code form are
            // hidden until a session exists.
            if (signedIn == null) {
                item(key = "signin") {
                    TvButton(
                        text = "登录",
                        onClick = onSignIn,
                        modifier = Modifier.remembered(vm.focus, "signin"),
                    )
                }
            } else {
                // Plans are keyed by id. Only the first plan asks for initial focus, so with no
                // plans the list requests none.
                itemsIndexed(plans, key = { _, p -> p.id }) { index, _ ->
                    VipItemsIndexedPlanContent(plans, vm)(this, index)
                }
                // An empty plan list shows a placeholder, but the activation-code form still
                // follows it.
                if (plans.isEmpty()) item(key = "noplans") { Text("暂无可用计划", style = TvText.meta) }
                item(key = "code") { CodeForm(vm) }
            }
            // Open orders are listed whether or not the user is signed in. Each row's button
            // queries its own order.
            if (openOrders.isNotEmpty()) {
                item(key = "orders") { Text("未完成订单", style = TvText.section) }
                items(openOrders, key = { o -> o.id }) { o -> OrderRow(o) { vm.check(o) } }
            }
            // `takeIf` drops the heading when the ledger is null or has no grants, so an empty
            // section is never drawn.
            ledger?.grants?.takeIf { it.isNotEmpty() }?.let { grants ->
                item(key = "grants") { Text("赞助记录", style = TvText.section) }
                // Grants are keyed by `orderId`, so each `orderId` must be unique within the list.
                items(grants.size, key = { grants[it].orderId }) { VipGrantItemContent(grants)(this, it) }
            }
        }

        Column(
            modifier = Modifier.width(420.dp),
            verticalArrangement = Arrangement.spacedBy(TvSpace.gap),
        ) {
            // The state is copied into a local so that the branches can smart-cast it. A null
            // state means no order is being paid.
            when (val state = pay) {
                // 选择支付方式（Back 只关闭支付面板）。
                is VipViewModel.Pay.Choose -> {
                    // `BackHandler` is composed only while a panel is open, so Back closes the
                    // panel instead of leaving the screen. With no panel, Back is not intercepted
                    // here.
                    BackHandler { vm.closePay() }
                    Text("选择支付方式", style = TvText.formTitle)
                    Text(
                        "${state.order.planName} · ${state.order.price} ${state.order.currency}",
                        style = TvText.body,
                    )
                    // 只展示微信（wxpay）与支付宝（alipay）。
                    val visibleChannels = state.order.channels.keys.filter {
                        // Only these two channel keys become buttons, in map key order. For
                        // example, keys {card, alipay, wxpay} give two buttons: 支付宝 first, then
                        // 微信.
                        it == "wxpay" || it == "alipay"
                    }
                    // Only the first visible channel requests initial focus; when no channel is
                    // visible, the Cancel button requests it instead.
                    visibleChannels.forEachIndexed { index, type ->
                        val label = if (type == "wxpay") "微信" else "支付宝"
                        TvButton(
                            text = label,
                            onClick = { vm.payWith(type) },
                            // 进入此步聚焦首个方式。
                            modifier = Modifier.initialFocus(index == 0),
                        )
                    }
                    // 始终留可聚焦出口，无方式时自动聚焦。
                    TvButton(
                        text = "取消",
                        onClick = vm::closePay,
                        modifier = Modifier.initialFocus(visibleChannels.isEmpty()),
                    )
                }
                is VipViewModel.Pay.Qr -> {
                    // Back behaves as in the Choose state and closes the panel.
                    BackHandler { vm.closePay() }
                    QrImage(state.url, 360.dp, Modifier.testTag("pay-qr"))
                    // The amount and currency come from the Qr state, not from the plan, so they
                    // show what the order actually charges.
                    Text("应付 ${state.amount} ${state.currency}", style = TvText.formTitle)
                    Text(
                        "请用手机扫码，在收银台完成支付；实际扣款币种以收银台为准。",
                        style = TvText.meta,
                    )
                    // Cancel is the only button in this state, so it receives initial focus.
                    TvButton(
                        text = "取消",
                        onClick = vm::closePay,
                        modifier = Modifier.initialFocus(),
                    )
                }
                null -> Unit
            }
            // The notice is drawn under whichever panel is showing, and also when no panel is
            // open.
            notice?.let { message ->
                Text(message, style = TvText.body.copy(color = TvColor.goldBright))
            }
        }
    }
}

/**
 * 激活码兑换：回车可直接提交。
 */
@Composable
private fun CodeForm(model: VipViewModel) {
    // Collecting on `Dispatchers.Main.immediate` avoids a re-dispatch when already on the main
    // thread, which keeps the field's value in step with each `setCode` while typing.
    val code by model.code.collectAsState(context = Dispatchers.Main.immediate)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("激活码", style = TvText.section)
        Row(
            horizontalArrangement = Arrangement.spacedBy(TvSpace.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both Enter (`onSubmit`) and the button call `activate`, so submitting behaves the
            // same either way.
            TvTextField(
                value = code,
                onValueChange = model::setCode,
                placeholder = "输入 16 位激活码",
                modifier = Modifier
                    .remembered(model.focus, "code")
                    .testTag("code-input"),
                width = 420.dp,
                onAction = model::activate,
            )
            TvButton(
                text = "激活",
                onClick = model::activate,
                modifier = Modifier
                    .remembered(model.focus, "activate")
                    .testTag("code-activate"),
            )
        }
        Text("激活后的时长接在当前赞助之后。", style = TvText.meta)
    }
}

/**
 * 计划卡：名称、时长与价格、配额说明，聚焦时换底色。
 */
@Composable
private fun PlanTile(plan: Plan, onClick: () -> Unit, modifier: Modifier) {
    // `FocusTile` supplies the focused flag. A focused tile switches its background from card to
    // raised and scales by 1.02.
    FocusTile(onClick = onClick, modifier = modifier.fillMaxWidth(), focusedScale = 1.02f) { focused ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focused) TvColor.raised else TvColor.card,
                    tileShape,
                )
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(plan.name, style = TvText.section.copy(fontFamily = atomSerif))
            Text(
                "${plan.days} 天 · ${plan.price} ${plan.currency}",
                style = TvText.body.copy(color = TvColor.goldBright),
            )
            // The 24-hour and 30-day limits share one line, and the 24-hour content limit gets its
            // own line.
            Text(planLimits(plan.limit24h, plan.limit30d), style = TvText.meta)
            Text(contentsLimitLine(plan.contents24h), style = TvText.meta)
        }
    }
}

/**
 * Shows one open order with a button that asks for its result.
 */
@Composable
private fun OrderRow(order: Order, onQuery: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TvSpace.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The state is looked up in `orderStateLabel` and falls back to the raw value, so an
        // unmapped state "x" is displayed as "x".
        val label = "${order.planName} · ${orderStateLabel[order.state] ?: order.state} · ${dateText(order.createdAt)}"
        // `weight(1f)` gives the label the remaining width, keeping the query button at the row's
        // end.
        Text(label, style = TvText.body, modifier = Modifier.weight(1f))
        TvButton(text = "查询结果", onClick = onQuery)
    }
}

/*
 * Draws the item at an index as a PlanTile, with focus and test tags from the plan id and a click
 * action from planClickAction.
 */
private class VipItemsIndexedPlanContent(
    private val items: List<Plan>,
    private val vm: VipViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val plan = items[index]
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

/*
 * Shows one VipGrant as a single meta-styled line joining plan name, day count, start and end
 * dates, and a status suffix.
 */
private class VipGrantItemContent(
    private val items: List<VipGrant>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val grant = items[index]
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

/*
 * Supplies three fixed composable lambdas for lazy list items, each drawing one label: an
 * empty-plans notice in the meta text style and two section headings in the section style.
 */
private object VipScreenSingletons {
    val noPlansItem: @Composable LazyItemScope.() -> Unit = {
        Text("暂无赞助方案", style = TvText.meta)
    }

    val ordersTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text("待确认订单", style = TvText.section)
    }

    val grantsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text("赞助时段", style = TvText.section)
    }
}

/*
 * Adapts an item key function to index-based lookups over items.
 */
private class VipItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts an index-and-item key function to index-only lookups over items.
 */
private class VipItemsIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Adapts an item content-type function to index-based lookups over items, keeping nulls.
 */
private class VipItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Gives every index a null value; out-of-range indexes still throw.
 */
private class VipItemsIndexedNullType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/**
 * Maps any item, including null, to a null result.
 */
private object VipItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/** Buying is what a plan tile does. */
private fun planClickAction(vm: VipViewModel, plan: Plan): () -> Unit = { vm.buy(plan) }
