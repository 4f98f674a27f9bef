/*
 * Declares one public compile-time String constant, which is inlined at each use site.
 */
package com.alrelia.tv.ui.account

const val LAST_USED: String = "上次用的目录"
