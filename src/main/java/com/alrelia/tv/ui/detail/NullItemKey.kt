/*
 * Returns null for any item, so every filter chip gets the same default content type.
 */
package com.alrelia.tv.ui.detail

/** フィルター行 `items` の既定 contentType。中身は常に null。 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
