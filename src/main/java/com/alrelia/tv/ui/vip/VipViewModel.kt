/*
 * Runs a VIP purchase screen. It loads the enabled plans and, when a user is signed in, that
 * user's ledger and open orders. A purchase runs in order: create an order, choose a channel, pay,
 * then poll until the order settles. Activation codes are checked for length and then redeemed.
 * All state sits in MutableStateFlows exposed read-only. Each intent first calls forCurrentViewer,
 * so a previous user's state is wiped before new work starts, and the stored jobs let a newer
 * intent cancel the one it replaces.
 *
 * Maps order state codes to display labels and lists which of them count as open.
 */
package com.alrelia.tv.ui.vip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Order
import com.alrelia.tv.core.api.Plan
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.api.VipLedger
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.ui.components.FocusMemory

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

val orderStateLabel = mapOf(
  "CREATING" to "正在创建",
  "CREATE_UNKNOWN" to "创建待核对",
  "PENDING" to "待支付",
  "PAID" to "已支付",
  "EXPIRED" to "已过期",
  "REFUNDED" to "已退款",
  "REVIEW_REQUIRED" to "待人工核对",
)

private val openStates = setOf("CREATING", "CREATE_UNKNOWN", "PENDING", "REVIEW_REQUIRED")

/** The sponsor tab: buy a plan, redeem an activation code, and show the VIP
 *  ledger. Pure state + intents; data via [Platform], account via [AppSession]. */
class VipViewModel(
    private val platform: Platform,
    private val session: AppSession,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    /** Pay sub-state: choosing a channel, then showing the payment QR. */
    sealed interface Pay {
        /**
         * Holds the order created by buy until payWith picks a channel for it.
         */
        data class Choose(val order: Order) : Pay
        /**
         * amount and currency come from the pay response, falling back to the order's price and
         * currency when those are null.
         */
        data class Qr(val order: Order, val url: String, val amount: String, val currency: String) : Pay
    }

    private val _plans = MutableStateFlow<List<Plan>>(emptyList())
    val plans: StateFlow<List<Plan>> = _plans.asStateFlow()

    private val _ledger = MutableStateFlow<VipLedger?>(null)
    /** null until the ledger fetch resolves (also cleared on sign-out). */
    val ledger: StateFlow<VipLedger?> = _ledger.asStateFlow()

    // Only orders whose state is in openStates, as filtered by load.
    private val _orders = MutableStateFlow<List<Order>>(emptyList())
    val openOrders: StateFlow<List<Order>> = _orders.asStateFlow()

    // null means no payment overlay. buy sets Choose and payWith sets Qr; closePay, the end of
    // watch, or a change of viewer clears it.
    private val _pay = MutableStateFlow<Pay?>(null)
    val pay: StateFlow<Pay?> = _pay.asStateFlow()

    // A single user-facing message that every intent overwrites, including with failure text.
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    // Raw field text, capped at 24 characters by setCode.
    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    /** Remembers which row of this screen had focus. */
    val focus = FocusMemory()

    // Per-plan request key, reused when a create for the same plan is retried.
    private var checkout: Pair<String, String>? = null

    // Cancelled when superseded.
    private var step: Job? = null
    // Launched directly in viewModelScope by watch, not as a child of step, so cancelling step
    // alone leaves polling running.
    private var polling: Job? = null
    // Lets activate ignore a second redemption while one is still in flight.
    private var activating: Job? = null

    // The user this state belongs to; when the signed-in user changes, the
    // per-user state (ledger, orders, payment, code) is cleared.
    private var viewer: String? = session.session.value?.user?.id
    // Compares the current user id with viewer. Signing out turns "u1" into null, so the clearing
    // runs once and sets viewer to null, and later calls return early. plans and loadError are
    // kept because plans are public.
    private fun forCurrentViewer() {
        val now = session.session.value?.user?.id
        if (now == viewer) return
        viewer = now
        closePay()
        checkout = null
        _ledger.value = null
        _orders.value = emptyList()
        _notice.value = null
        _code.value = ""
        focus.key = null
    }

    /** Load plans (public) plus ledger/orders (session-scoped). */
    fun load() {
        forCurrentViewer()
        viewModelScope.launch {
            try {
                // Plans are fetched whether or not anyone is signed in.
                _plans.value = platform.plans().filter { it.enabled }
                if (session.session.value == null) {
                    _ledger.value = null
                    _orders.value = emptyList()
                } else {
                    _ledger.value = platform.vipLedger()
                    _orders.value = platform.orders().filter { it.state in openStates }
                }
                // Cleared only after every fetch succeeds. If an ApiError is thrown midway, values
                // assigned earlier in this block stay in place.
                _loadError.value = null
            } catch (e: ApiError) {
                _loadError.value = failure(e)
            }
        }
    }

    fun buy(plan: Plan) {
        forCurrentViewer()
        if (session.session.value == null) { _notice.value = "请先扫码登录"; return }
        // With checkout at ("p1","k1"), buy(p1) reuses k1, while buy(p2) makes a new key and
        // replaces checkout.
        val key = checkout?.takeIf { it.first == plan.id }?.second
            ?: newKey().also { checkout = plan.id to it }
        step?.cancel()
        step = viewModelScope.launch {
            try {
                val order = platform.createOrder(plan.id, key)
                // settle runs before the state check, so an order that is already closed releases
                // its key.
                settle(order)
                // Only PENDING and CREATING go on to channel choice. Any other state is shown by
                // its label, or by the raw state if it has none.
                if (order.state == "PENDING" || order.state == "CREATING") {
                    _notice.value = null
                    _pay.value = Pay.Choose(order)
                } else {
                    _notice.value = orderStateLabel[order.state] ?: order.state
                }
            } catch (e: ApiError) {
                _notice.value = failure(e)
            }
        }
    }

    /** User picked a channel: pay, show the QR, then watch. */
    fun payWith(channel: String) {
        // Does nothing unless the channel chooser is showing.
        val choose = _pay.value as? Pay.Choose ?: return
        val order = choose.order
        step?.cancel()
        step = viewModelScope.launch {
            try {
                val paid = platform.pay(order.id, channel)
                val url = paid.payUrl
                // Only an https URL is shown as a QR. Otherwise the notice is set and pay stays at
                // Choose.
                if (url != null && url.startsWith("https://")) {
                    _pay.value = Pay.Qr(paid, url,
                        paid.payAmount ?: order.price, paid.payCurrency ?: order.currency)
                    watch(paid.id)
                } else {
                    _notice.value = "支付链接无效"
                }
            } catch (e: ApiError) {
                _notice.value = failure(e)
            }
        }
    }

    /** Poll every 5 s, up to 120 times (~10 min), until the order settles. */
    private fun watch(orderId: String) {
        polling?.cancel()
        polling = viewModelScope.launch {
            // 120 ticks × 5 s = 600 s. The delay comes first, so the first sync happens at 5 s.
            repeat(120) {
                delay(5_000)
                try {
                    val order = platform.syncOrder(orderId)
                    settle(order)
                    when {
                        order.state == "PAID" -> {
                            _pay.value = null
                            _notice.value = "支付已确认，感谢赞助！"
                            // A failed reload is swallowed so that load still refreshes the ledger
                            // and orders.
                            try { session.reload() } catch (_: ApiError) {}
                            load()
                            return@launch
                        }
                        order.state !in openStates -> {
                            _pay.value = null
                            _notice.value = orderStateLabel[order.state] ?: order.state
                            return@launch
                        }
                        else -> Unit
                    }
                } catch (_: ApiError) { /* transient; try again next tick */ }
            }
            // Reached only after all 120 ticks found the order still open.
            _pay.value = null
            _notice.value = "仍未确认，可稍后在赞助页刷新"
            load()
        }
    }

    // MARK: Activate code

    fun setCode(value: String) { _code.value = value.take(24) }

    /** Redeem an activation code as the signed-in user: show the result, clear
     *  the field, and refresh the session and balance. */
    fun activate() {
        forCurrentViewer()
        if (session.session.value == null) { _notice.value = "请先扫码登录"; return }
        // trimmed is what gets sent to the server; normalized is used only to count characters.
        val trimmed = _code.value.trim().uppercase()
        // Full-width Latin -> ASCII, then count characters other than whitespace and dashes.
        val normalized = trimmed.map {
            val code = it.code
            // Example: 'Ａ' (0xFF21) minus 0xFEE0 gives 0x41, which is 'A'.
            if (code in 0xFF01..0xFF5E) (code - 0xFEE0).toChar() else it
        }
        // Example: "ABCD-EFGH-IJKL-MNOP" counts as 16, because dashes and spaces are skipped.
        val length = normalized.count { !it.isWhitespace() && it.category != CharCategory.DASH_PUNCTUATION }
        if (length !in 16..16) { _notice.value = "请输入 16 位激活码"; return }
        if (activating?.isActive == true) return
        activating = viewModelScope.launch {
            try {
                val res = platform.activateCode(trimmed)
                // The current time is passed in epoch seconds.
                _notice.value = activationText(res.activation, System.currentTimeMillis() / 1000)
                _code.value = ""
                try { session.reload() } catch (_: ApiError) {}
                load()
            } catch (e: ApiError) {
                _notice.value = failure(e)
            }
        }
    }

    // One-off sync of a listed order. Unlike watch, it leaves pay and polling untouched and always
    // calls load at the end.
    fun check(order: Order) {
        forCurrentViewer()
        viewModelScope.launch {
            try {
                val fresh = platform.syncOrder(order.id)
                settle(fresh)
                if (fresh.state == "PAID") {
                    _notice.value = "支付已确认，感谢赞助！"
                    try { session.reload() } catch (_: ApiError) {}
                } else {
                    _notice.value = orderStateLabel[fresh.state] ?: fresh.state
                }
                load()
            } catch (e: ApiError) {
                _notice.value = failure(e)
            }
        }
    }

    /** Stops watching the order (the page closed); the pay panel stays as it is. */
    fun stopPolling() {
        polling?.cancel(); polling = null
    }

    // Both jobs are cancelled explicitly, because polling is not a child of step.
    fun closePay() {
        step?.cancel(); step = null
        polling?.cancel(); polling = null
        _pay.value = null
    }

    /** Once an order leaves the active set, release its checkout key so a later
     *  purchase is a fresh order. */
    private fun settle(o: Order) {
        // Clears the key only when the plan matches. With checkout at ("p1",k), a p1 order
        // reaching a state outside openStates clears it.
        if (checkout?.first == o.planId && o.state !in openStates) checkout = null
    }

    private fun failure(e: ApiError): String {
        // Ending the session means the next intent's forCurrentViewer sees no user and clears the
        // per-user state.
        if (e.status == 401) {
            session.end()
            return "登录已过期，请重新登录"
        }
        // A null message becomes an empty string, which is still set as the notice.
        return e.message ?: ""
    }
}
