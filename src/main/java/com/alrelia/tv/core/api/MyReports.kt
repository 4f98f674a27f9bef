/*
 * Wraps a list of report rows for kotlinx serialization; a missing items field decodes as an empty
 * list.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MyReports(val items: List<MyReport> = emptyList())
