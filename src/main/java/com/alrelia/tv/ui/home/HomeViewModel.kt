/*
 * Holds the home screen state for one kind. The page comes from platform and is stored in cache,
 * and a cached page shows at once instead of Loading. The four Job fields each hold at most one
 * coroutine of their kind, and each is cancelled before it is replaced. That rule gives the
 * debounced poster preview, the restartable hero clock, and the single in-flight watch toggle. The
 * toggle's outcome goes either to the watchFailure card or to the needSignIn event.
 */
package com.alrelia.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.Home
import com.alrelia.tv.core.api.Media
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.core.display.nextSlide
import com.alrelia.tv.core.display.prevSlide
import com.alrelia.tv.session.WatchStore
import com.alrelia.tv.session.WatchToggle
import com.alrelia.tv.ui.components.FocusMemory
import com.alrelia.tv.ui.transfer.TransferEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 首页的状态：数据、hero 轮播、海报预览、收藏、焦点记忆、传输入口。 */
class HomeViewModel(
    private val platform: Platform,
    val kind: String,
    private val cache: HomeCache,
) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Ready(val home: Home) : State
        data class Failed(val message: String) : State
    }

    /** 收藏失败记在对应卡片上，按 mediaId 找卡 */
    data class WatchFailure(val mediaId: String, val message: String)

    /** 有缓存就直接显示，不闪加载态 */
    private val _state = MutableStateFlow<State>(
        cache.get(kind)?.let(State::Ready) ?: State.Loading,
    )
    val state: StateFlow<State> = _state.asStateFlow()

    private val _heroIndex = MutableStateFlow(0)
    val heroIndex: StateFlow<Int> = _heroIndex.asStateFlow()

    /** 焦点在海报上稳住 300ms 才认作预览。 */
    private val _preview = MutableStateFlow<Media?>(null)
    val preview: StateFlow<Media?> = _preview.asStateFlow()

    private val _watchFailure = MutableStateFlow<WatchFailure?>(null)
    val watchFailure: StateFlow<WatchFailure?> = _watchFailure.asStateFlow()

    /** 未登录收藏：闸在 [WatchStore.toggle]，UI 只负责接住这一下 */
    private val _needSignIn = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val needSignIn: SharedFlow<Unit> = _needSignIn.asSharedFlow()

    val focus = FocusMemory()

    /** 传输入口，跟着 viewModelScope 走 */
    val entry = TransferEntry(platform, viewModelScope)

    private var clock: Job? = null
    private var loading: Job? = null
    private var settling: Job? = null
    private var watching: Job? = null

    /** 刷新: 重复调用收敛到最后一次 */
    fun load() {
        // Cancelling first means only the newest call writes state. A Ready page stays on screen
        // during a refresh, so it never flashes back to Loading.
        loading?.cancel()
        if (_state.value !is State.Ready) _state.value = State.Loading
        loading = viewModelScope.launch {
            try {
                val home = platform.home(kind)
                cache.put(kind, home)
                // This is read before Ready is published below. On the first load, previous is
                // null, so the hero list counts as changed and the index resets to 0.
                val previous = (_state.value as? State.Ready)?.home
                // hero 列表变了就从第一张播
                if (previous?.hero?.map { it.id } != home.hero.map { it.id }) moveHero(0)
                _state.value = State.Ready(home)
            } catch (e: ApiError) {
                // 已经有内容显示着就不换成错误页
                if (_state.value !is State.Ready) _state.value = State.Failed(e.message ?: "加载失败")
            }
        }
    }

    // ── hero 轮播 ───────────────────────────────────────────────

    fun nextHero() = rotateHero(nextSlide(_heroIndex.value, heroCount()))
    fun prevHero() = rotateHero(prevSlide(_heroIndex.value, heroCount()))

    /**
     * 自动轮播只在 active 且允许动画时运行；状态没变就不动。
     */
    fun heroActive(active: Boolean, animations: Boolean) {
        val running = active && animations
        // A non-null clock means a tick loop is running. Repeating the same running state returns
        // here, so calling heroActive(true, true) twice keeps the current 6-second countdown.
        if (running == (clock != null)) return
        clock?.cancel()
        clock = if (running) tick() else null
    }

    private fun tick(): Job = viewModelScope.launch {
        while (true) {
            // The count is read fresh on each tick, so a reload that shrinks the hero list takes
            // effect on the next step.
            delay(HERO_MS)
            moveHero(nextSlide(_heroIndex.value, heroCount()))
        }
    }

    /** 手动翻页后重新计时 */
    private fun rotateHero(to: Int) {
        moveHero(to)
        // The clock restarts only if auto-rotation was already running. Manual paging while
        // inactive never starts it.
        clock?.let {
            it.cancel()
            clock = tick()
        }
    }

    private fun moveHero(to: Int) {
        // An unchanged index returns before the watch failure is cleared. A real move drops a
        // failure that belonged to the previous hero card.
        if (to == _heroIndex.value) return
        _heroIndex.value = to
        _watchFailure.value = null
    }

    // ── 海报预览（300ms 稳定才认）──────────────────────────────

    fun focusPoster(media: Media) {
        // Each focus cancels the pending one, so fast D-pad travel over posters publishes only the
        // poster held for 300ms. The earlier preview stays until then.
        settling?.cancel()
        settling = viewModelScope.launch {
            delay(PREVIEW_SETTLE)
            _preview.value = media
        }
    }

    /** 离开首页时收起预览。 */
    fun clearPreview() = focusHero()

    fun focusHero() {
        settling?.cancel()
        settling = null
        _preview.value = null
    }

    // ── 收藏 ────────────────────────────────────────────────────

    fun toggleWatch(watch: WatchStore, media: Media) {
        // A second toggle is ignored while the first is still running, even if it targets a
        // different media.
        if (watching?.isActive == true) return // 连点以第一次为准
        _watchFailure.value = null
        watching = viewModelScope.launch {
            when (val result = watch.toggle(media)) {
                is WatchToggle.Added, WatchToggle.Removed -> Unit
                // tryEmit does not suspend. The spare buffer slot holds the event for slow
                // collectors, and with no collector the event is dropped.
                WatchToggle.NeedSignIn -> _needSignIn.tryEmit(Unit)
                is WatchToggle.Failed -> _watchFailure.value = WatchFailure(media.id, result.message)
            }
        }
    }

    /**
     * This is 0 whenever the state is not Ready.
     */
    private fun heroCount(): Int = (_state.value as? State.Ready)?.home?.hero?.size ?: 0

    private companion object {
        const val HERO_MS = 6_000L
        const val PREVIEW_SETTLE = 300L
    }
}
