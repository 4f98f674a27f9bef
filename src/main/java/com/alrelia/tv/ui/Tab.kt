/*
 * Fixed set of tabs with display labels, where only Recommend, Movie, Tv and Animation give a
 * non-null kind.
 */
package com.alrelia.tv.ui

internal enum class Tab(
    val label: String,
    val kind: String? = null,
) {
    Search(label = "搜索"),
    Recommend(label = "推荐", kind = ""),
    Movie(label = "电影", kind = "movie"),
    Tv(label = "剧集", kind = "tv"),
    Animation(label = "动画", kind = "animation"),
    Library(label = "片库"),
    Watchlist(label = "想看"),
    Account(label = "我的"),
}
