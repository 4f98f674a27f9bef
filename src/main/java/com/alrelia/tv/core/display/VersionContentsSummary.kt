/*
 * Holds one name and size pair, both kept as text.
 */
package com.alrelia.tv.core.display

data class VersionContentsSummary(val name: String, val size: String)
