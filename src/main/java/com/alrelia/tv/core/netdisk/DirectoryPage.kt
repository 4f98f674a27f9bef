/*
 * One page of a directory listing with its breadcrumb path.
 */
package com.alrelia.tv.core.netdisk

data class DirectoryPage(
    val items: List<Directory>,
    val path: List<Crumb>,
    /** 是否还有下一页。 */
    val hasMore: Boolean,
)
