/*
 * Bare mutable holder: every field starts false or null, and nothing here enforces how they are
 * used.
 */
package com.alrelia.tv.ui

import androidx.compose.ui.input.key.Key

import kotlinx.coroutines.Job

/** 按键处理用的可变状态。 */
internal class SafetyNet {
    var hasFocus = false
    var onCatcher = false
    var catching = false
    var job: Job? = null
    var swallow: Key? = null
}
