/*
 * Private string constants and a shared row shape and fill, all visible only within this file.
 */
package com.alrelia.tv.ui.transfer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val PICK = "transfer-pick"

private const val CHANGE = "transfer-change"

private const val SUBMIT = "transfer-submit"

private val RowShape = RoundedCornerShape(10.dp)

/**
 * ARGB value with alpha 0x14 (about 8%) over white, giving a faint light tint.
 */
private val RowFill = Color(0x14FFFFFF)
