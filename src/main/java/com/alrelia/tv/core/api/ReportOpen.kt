/*
 * Decodes a single open flag, which is false when the field is absent.
 */
package com.alrelia.tv.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportOpen(val open: Boolean = false)
