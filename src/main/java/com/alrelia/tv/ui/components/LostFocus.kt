/*
 * Holds a mutable hasFocus flag and an optional coroutine Job.
 */
package com.alrelia.tv.ui.components

import kotlinx.coroutines.Job

/** 失焦记录：标记与相关的协程任务。 */
internal class LostFocus {
    var hasFocus: Boolean = false
    var job: Job? = null
}
