package com.alrelia.tv.ui.vip

/**
 * Maps any item, including null, to a null result.
 */
private object VipItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
