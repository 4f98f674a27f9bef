package com.alrelia.tv.core.catalogue

import com.alrelia.tv.core.api.Resource

/**
 * 一季下的版本：[tagged] 是标了季次的版本，[untagged] 是没有季次标记的版本。
 */
data class SeasonVersions(
    val tagged: List<Resource>,
    val untagged: List<Resource>,
)
