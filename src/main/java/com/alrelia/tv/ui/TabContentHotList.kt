package com.alrelia.tv.ui

import com.alrelia.tv.core.api.Media

/** 加载热门列表的挂起函数。 */
internal fun hotListLoader(deps: Deps): suspend () -> List<Media> = { hotList(deps) }
