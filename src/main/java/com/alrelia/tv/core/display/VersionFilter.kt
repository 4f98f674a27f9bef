/*
 * Holds a resolution and type filter; all is the instance with both fields empty.
 */
package com.alrelia.tv.core.display

data class VersionFilter(val resolution: String = "", val type: String = "") {
    companion object { val all = VersionFilter() }
}
