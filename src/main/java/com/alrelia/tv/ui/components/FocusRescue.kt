/*
 * Tracks active focus memories and an overlay stack. Callers try intoOverlay while overlayOpen is
 * true, and otherwise intoPage.
 */
package com.alrelia.tv.ui.components

/**
 * 焦点救援：登记活动中的焦点记忆与浮层，焦点丢失时先回浮层、再回页面。
 */
class FocusRescue {
    /** 活动中的焦点记忆（重复登记在扫描时去重）。 */
    private val memories = mutableListOf<FocusMemory>()

    /** 活动浮层栈：最近打开的在末尾。 */
    private val overlays = mutableListOf<() -> Boolean>()

    internal fun enter(memory: FocusMemory) { memories += memory }

    /**
     * Removes only one occurrence, so each duplicate enter needs its own leave.
     */
    internal fun leave(memory: FocusMemory) { memories -= memory }

    internal fun open(enter: () -> Boolean) { overlays += enter }

    /**
     * Lambdas compare by identity, so callers must pass the exact instance given to open.
     */
    internal fun close(enter: () -> Boolean) { overlays -= enter }

    /** 是否有活动浮层。 */
    val overlayOpen: Boolean get() = overlays.isNotEmpty()

    /** 回最近打开的浮层。 */
    fun intoOverlay(): Boolean = overlays.lastOrNull()?.invoke() ?: false

    /**
     * 回页面：从新到旧扫所有活动的焦点记忆，第一个落焦成功的就返回 true，都失败返回 false。
     */
    fun intoPage(): Boolean = memories.asReversed().distinct().any { it.refocus() }
}
