/*
 * Holds a resolution and type filter; All is the instance with both fields empty.
 */
package com.alrelia.tv.core.display

internal data class VersionFilter(val resolution: String = "", val type: String = "") {
    companion object { val All = VersionFilter() }
}
