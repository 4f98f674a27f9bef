package com.alrelia.tv.core.catalogue

/** 一个季标签：季号、名称、集数，以及可选的已播集数 [aired]（默认 null）。 */
data class SeasonTab(val number: Int, val name: String, val episodeCount: Int, val aired: Int? = null)
