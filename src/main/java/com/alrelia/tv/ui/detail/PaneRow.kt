package com.alrelia.tv.ui.detail

/** One navigable line of a pane. */
internal data class PaneRow(
    val key: String,
    val tag: String,
    val label: String,
    val meta: String = "",
    val end: String = "",
    val names: List<Name> = emptyList(),
    val range: IntRange? = null,
    val missing: Boolean = false,
    val wrapLabel: Boolean = false,
)
