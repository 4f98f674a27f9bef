package com.alrelia.tv.ui.detail

// Default content type for indexed items: every item shares the null type.
internal fun <T> ItemsIndexedNull(items: List<T>): (Int) -> Any? = { items[it]; null }
