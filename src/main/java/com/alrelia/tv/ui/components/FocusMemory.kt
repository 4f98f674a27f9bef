/*
 * Keeps per-page focus state: the last focused key, a key-to-FocusRequester map, and ordered
 * fallback keys. refocus tries the remembered key first and then the fallbacks in order.
 */
package com.alrelia.tv.ui.components

import androidx.compose.ui.focus.FocusRequester

/**
 * 一个页面的焦点记忆：记下最近获得焦点的节点 key，并登记各节点的 FocusRequester
 * 与首选落点，用于焦点丢失后找回。
 */
class FocusMemory internal constructor() {

    /** 最近一次获得焦点的节点 key。 */
    var key: String? = null

    /** 已展示过的 key。 */
    internal val shown = mutableSetOf<String>()

    /** 已注册的元素（key → FocusRequester）。 */
    internal val elements = hashMapOf<String, FocusRequester>()

    /** 首选落点候选 key，按登记顺序。 */
    internal val firsts = linkedSetOf<String>()

    /** 记住的 key 对应的节点还在且能落焦就落回去。 */
    fun focusRemembered(): Boolean {
        val k = key ?: return false
        // A key with no registered requester counts as a failure and falls through.
        val r = elements[k] ?: return false
        return r.tryFocus()
    }

    /** 按登记顺序逐个试首选落点，落到第一个即返回 true。 */
    fun focusFirst(): Boolean {
        // Loops over a copy of firsts, so changes made during tryFocus cannot disturb the
        // iteration.
        for (k in firsts.toList()) elements[k]?.let { if (it.tryFocus()) return true }
        return false
    }

    /**
     * Short-circuits, so fallbacks are only tried when the remembered key fails.
     */
    fun refocus(): Boolean = focusRemembered() || focusFirst()
}
